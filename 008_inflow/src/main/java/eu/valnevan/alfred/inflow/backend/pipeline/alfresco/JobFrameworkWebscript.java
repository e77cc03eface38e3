/*
 * Exposes the job framework as web scripts under /inflow/v1, where each handler hands its work to
 * the injected BackendJobService and writes the result as JSON straight to the response stream.
 * Job creation reads its options from a JSON request body. Task upload reads multipart form
 * fields, turns them into pipeline packages and adds them to a job. Handlers keep no per-request
 * state, so the endpoints can be called in any order.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import com.github.dynamicextensionsalfresco.webscripts.annotations.HttpMethod;
import com.github.dynamicextensionsalfresco.webscripts.annotations.RequestParam;
import com.github.dynamicextensionsalfresco.webscripts.annotations.Uri;
import com.github.dynamicextensionsalfresco.webscripts.annotations.UriVariable;
import com.github.dynamicextensionsalfresco.webscripts.annotations.WebScript;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.protocol.deserializer.PayLoadDeserializer;
import eu.valnevan.alfred.inflow.model.CreateJobOptions;
import eu.valnevan.alfred.inflow.model.JobInfo;
import eu.valnevan.alfred.inflow.model.JobInfoList;
import eu.valnevan.alfred.inflow.model.JsonSerializer;
import eu.valnevan.alfred.inflow.model.ManifestData;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.ReportsList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.springframework.extensions.webscripts.servlet.FormData;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseBody;

@WebScript(families = "Inflow", defaultFormat = "application/json")
@Component
public class JobFrameworkWebscript {

    private static Logger LOGGER = LoggerFactory.getLogger(JobFrameworkWebscript.class);

    private final static String URI_INFLOW = "/inflow/v1";

    @Autowired
    private BackendJobService jobService;

    /**
     * One serializer instance is shared by every handler and request, and it is used both to parse
     * request bodies and to write responses.
     */
    private JsonSerializer jsonSerializer = new JsonSerializer();

    @Uri(value = URI_INFLOW + "/jobs", method = HttpMethod.GET)
    public void listJobs(final WebScriptResponse resp) throws IOException {
        // The job list is wrapped in a JobInfoList before writing, so the response is that wrapper
        // object and not the list itself.
        List<JobInfo> ret = jobService.getAllJobs();
        jsonSerializer.writeValue(resp.getOutputStream(), new JobInfoList(ret));
    }

    @Uri(value = URI_INFLOW + "/jobs", method = HttpMethod.POST)
    public void createJob(final WebScriptResponse resp, final WebScriptRequest request)
            throws InterruptedException, IOException {
        final CreateJobOptions options;
        // Any failure while reading or parsing the body, I/O errors included, is rethrown
        // unchecked with one fixed message, so no job is created from a bad body.
        try {
            options = jsonSerializer
                    .readValue(request.getContent().getInputStream(), CreateJobOptions.class);
        } catch (Exception ex) {
            throw new RuntimeException("Can't parse json body", ex);
        }
        final JobInfo jobInfo = jobService.createJob(options);
        jsonSerializer.writeValue(resp.getOutputStream(), jobInfo);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}", method = HttpMethod.GET)
    public void getJob(@UriVariable int id, WebScriptResponse resp) throws IOException {
        final JobInfo jobInfo = jobService.getJob(id);
        jsonSerializer.writeValue(resp.getOutputStream(), jobInfo);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}/stop", method = HttpMethod.POST)
    public void stopJob(@UriVariable int id, WebScriptResponse resp) {
        // Stop goes through the same completeJob call as the /complete endpoint; unlike that
        // endpoint, it writes no response body.
        jobService.completeJob(id);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}/complete", method = HttpMethod.POST)
    public void completeJob(@UriVariable int id, WebScriptResponse resp)
            throws IOException {
        LOGGER.info("Receveid complete for: " + id);
        jobService.completeJob(id);
        jsonSerializer.writeValue(resp.getOutputStream(), "Completed job " + id);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}", method = HttpMethod.DELETE)
    @ResponseBody
    public void deleteJob(@UriVariable int id,
            @RequestParam(defaultValue = "false", required = false) Boolean force, WebScriptResponse resp)
            throws IOException {
        String message;

        // Boolean.TRUE.equals also copes with a null flag. Only an explicit true takes the forced
        // path, and its message reports success without checking any result from the service.
        if (Boolean.TRUE.equals(force)) {
            jobService.forceDeleteJob(id);
            message = "Forcefully deleted job '" + id + "'";

        } else if (jobService.safeDeleteJob(id)) {
            message = "Successfully deleted job '" + id + "'";

        } else {
            message = "Failed to delete job '" + id + "', job doesn't exist or is ACTIVE";
            resp.setStatus(HttpStatus.CONFLICT.value());
        }
        jsonSerializer.writeValue(resp.getOutputStream(), message);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}/tasks", method = HttpMethod.POST, multipartProcessing = true)
    public void addTask(@UriVariable int id, WebScriptRequest req,
            WebScriptResponse response) throws IOException, IllegalStateException {
        // The cast relies on multipartProcessing = true in the mapping; a request whose parsed
        // content is not FormData fails here with a ClassCastException.
        FormData data = (FormData) req.parseContent();
        List<PipelinePackage> packages = extractPackages(data);

        JobInfo ret = jobService.addTasks(id, packages);
        jsonSerializer.writeValue(response.getOutputStream(), ret);
    }

    private List<PipelinePackage> extractPackages(FormData data) throws IOException{
        // The form fields stay in request order, and the deserializer walks them one after another
        // through this iterator.
        ListIterator<FormData.FormField> it = Arrays.asList(data.getFields()).listIterator();

        PayLoadDeserializer deserializer = new PayLoadDeserializer();
        return deserializer.processFormFields(it);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}/reports", method = HttpMethod.GET)
    public void getReports(@UriVariable int id, @RequestParam int start, @RequestParam int count,
            WebScriptRequest req, WebScriptResponse response) throws IOException {
        // Start and count are passed to the service unchanged for paging; no range check is done
        // here.
        ReportsList report = jobService.getReports(id, start, count);
        // Only this handler sets an explicit UTF-8 JSON content type; the others rely on the
        // script's default format.
        response.setContentType("application/json; charset=utf-8");
        jsonSerializer.writeValue(response.getOutputStream(), report);
    }

    @Uri(value = URI_INFLOW + "/jobs/{id}/reports", method = HttpMethod.DELETE)
    public void deleteReports(@UriVariable int id,  @RequestParam int before,
                          WebScriptRequest req, WebScriptResponse response) throws IOException {
        // The service's count of removed reports older than the before value is written back in a
        // plain text message.
        int num = jobService.deleteReports(id, before);
        jsonSerializer.writeValue(response.getOutputStream(), "Deleted a number of reports: "+num);
    }

    @Uri(value = URI_INFLOW + "/jobs/ping", method = HttpMethod.GET)
    public void ping(WebScriptResponse resp) throws IOException {
        // The metadata comes from the manifest of the jar that holds this class.
        ManifestData packageInfo = ManifestData.getFromJarManifest(JobFrameworkWebscript.class);
        jsonSerializer.writeValue(resp.getOutputStream(), packageInfo);

    }
}
