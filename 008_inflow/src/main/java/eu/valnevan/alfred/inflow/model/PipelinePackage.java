/*
 * Defines a package as an ordered list of pipeline documents, built and deserialized through the
 * Builder. The Builder adds factory methods and bulk edits that apply one change to every document
 * in turn.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = PipelinePackage.Builder.class)
public interface PipelinePackage {

  List<PipelineDocument> getDocuments();

  class Builder extends PipelinePackage_Builder {

    public static Builder createFromDocuments(List<PipelineDocument> documents) {
      return new Builder().addAllDocuments(documents);
    }

    public static Builder createFromDocuments(PipelineDocument... documents) {
      return new Builder().addDocuments(documents);
    }

    /**
     * Same result as createFromDocuments with a single document.
     */
    public static Builder createTestWithOneDocument(PipelineDocument document) {
      return new Builder().addDocuments(document);
    }

    /**
     * Each bulk edit reads every document as a builder, applies the change and builds it, then
     * clears the list and re-adds the results in the same order. The results go into a separate
     * list first because docs is a live view of the same storage, and clearing first would leave
     * nothing to iterate.
     */
    public Builder setStatusOfAllDocuments(Status status) {
      List<PipelineDocument> newDocList = new ArrayList<>();
      List<PipelineDocument.Builder> docs = getBuildersOfDocuments();
      for (PipelineDocument.Builder d : docs) {
        newDocList.add(d
            .setStatus(status)
            .build());
      }
      clearDocuments();
      addAllDocuments(newDocList);
      return this;
    }

    public Builder addErrorToAllDocuments(InflowError inflowError) {
      List<PipelineDocument> newDocList = new ArrayList<>();
      List<PipelineDocument.Builder> docs = getBuildersOfDocuments();
      for (PipelineDocument.Builder d : docs) {
        newDocList.add(d
            .addError(inflowError)
            .build());
      }
      clearDocuments();
      addAllDocuments(newDocList);
      return this;
    }

    public Builder setValidatedForAllDocuments(boolean isValidated) {
      List<PipelineDocument> newDocList = new ArrayList<>();
      List<PipelineDocument.Builder> docs = getBuildersOfDocuments();
      for (PipelineDocument.Builder d : docs) {
        newDocList.add(d
            .setIsValidated(isValidated)
            .build());
      }
      clearDocuments();
      addAllDocuments(newDocList);
      return this;
    }
  }
}
