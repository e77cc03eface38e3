/*
 * Fans each finished SDK request out to several metric collectors, calling them in the order given
 * to the constructor with the same request and response.
 */
package eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.metrics.RequestMetricCollector;

import java.util.Arrays;
import java.util.List;

public class CompositeRequestMetricCollector extends RequestMetricCollector {

  private List<RequestMetricCollector> requestMetricCollectors;

  public CompositeRequestMetricCollector(RequestMetricCollector... requestMetricCollectors) {
    // A fixed-size list view over the argument array.
    this.requestMetricCollectors = Arrays.asList(requestMetricCollectors);
  }

  @Override
  public void collectMetrics(Request<?> request, Response<?> response) {
    requestMetricCollectors.forEach(c -> c.collectMetrics(request, response));
  }

}
