/*
 * Builds Apache HttpClient requests for the object store: a COPY request whose two lifepoint
 * headers are computed from a day count, and a POST that streams an InputStream body with a fixed
 * lifepoint header supplied at construction. futureDateGMT produces the date text for the COPY
 * header by adding days to the current time and formatting it in GMT. It uses one static formatter
 * that every instance and thread shares, guarded by a lock.
 */
package eu.valnevan.alfred.objectstorage.swarm.scsp;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

public class ScspMethodFactory {
    /**
     * Number of days added to the current date for the first lifepoint header of every COPY
     * request.
     */
    private final int daysToKeepBeforeDelete;
    /**
     * Added unchanged to every POST request built here.
     */
    private final Header lifepointHeader;

    // one shared formatter; SimpleDateFormat is not threadsafe, so access to it is synchronized
    private static final SimpleDateFormat lifepointDateFormat =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", new Locale("en"));

    public ScspMethodFactory(int daysToKeepBeforeDelete, Header lifepointHeader) {
        this.daysToKeepBeforeDelete = daysToKeepBeforeDelete;
        this.lifepointHeader = lifepointHeader;
    }

    public int getDaysToKeepBeforeDelete() {
        return daysToKeepBeforeDelete;
    }

    public HttpUriRequest getCopyMethodRequest(final String url) {
        HttpUriRequest copyMethod = RequestBuilder.create("COPY")
                .setUri(url)
                .build();
        // addHeader appends rather than replaces, so both lifepoint values are sent in this order:
        // first the dated one with reps=2 and deletable=no, then "[] delete" with an empty date.
        copyMethod.addHeader("lifepoint", "[" + futureDateGMT(daysToKeepBeforeDelete)
                + "] reps=2, deletable=no");
        copyMethod.addHeader("lifepoint", "[] delete");
        return copyMethod;
    }

    public HttpPost getPostMethod(String url, InputStream is, String mimeType, long contentLength) {
        HttpPost postMethod = new HttpPost(url);
        postMethod.addHeader(lifepointHeader);
        if (mimeType != null) {
            postMethod.addHeader(new BasicHeader("Content-Type", mimeType));
        }
        AbstractHttpEntity entity = null;
        // A length of zero or more gives a fixed-length body; a negative length such as -1 means
        // the size is unknown, so the body is sent chunked instead.
        if (contentLength >= 0) {
            entity = new InputStreamEntity(is, contentLength);
        } else {
            entity = new InputStreamEntity(is);
            entity.setChunked(true);
        }
        // A null mimeType leaves both the Content-Type header and the entity content type unset.
        if (mimeType != null) {
            entity.setContentType(mimeType);
        }
        postMethod.setEntity(entity);
        return postMethod;
    }

    /**
     * Calendar.DATE adds calendar days to the current time in the default zone. For example, 0
     * yields the current time and a negative count yields a past date; only the formatting
     * switches to GMT.
     */
    public static String futureDateGMT(int nbrOfDays) {
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        Calendar c = Calendar.getInstance();

        c.setTime(new Date());
        c.add(Calendar.DATE, nbrOfDays);
        String result;
        // The zone is set inside the lock on every call because the formatter is shared; setting
        // it and formatting must not interleave with another thread.
        synchronized (lifepointDateFormat) {
            lifepointDateFormat.setTimeZone(gmtTime);
            result = lifepointDateFormat.format(c.getTime());
        }

        return result;
    }
}
