/*
 * Pairs the action taken when a document is missing with the action taken when it exists. Both are
 * deserialized through the nested Builder, whose build() checks the pair before delegating to the
 * inherited build.
 */
package eu.valnevan.alfred.inflow.model.action;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UploadActions.Builder.class)
public interface UploadActions {

    OnDocumentDoesNotExistAction getOnDocumentDoesNotExistAction();

    OnDocumentExistsAction getOnDocumentExistsAction();

    /**
     * Yields CREATE with VALIDATE, the constructor's presets.
     */
    static UploadActions DEFAULT() {
        return new Builder().build();
    }

    static UploadActions CREATE(OnDocumentDoesNotExistAction notExistAction, OnDocumentExistsAction existsAction) {
        return new UploadActions.Builder()
                .setOnDocumentDoesNotExistAction(notExistAction)
                .setOnDocumentExistsAction(existsAction)
                .build();
    }

    class Builder extends UploadActions_Builder {

        /**
         * These presets apply before any JSON field or caller setter runs, so a field left unset
         * keeps its default.
         */
        public Builder() {
            this.setOnDocumentDoesNotExistAction(OnDocumentDoesNotExistAction.CREATE);
            this.setOnDocumentExistsAction(OnDocumentExistsAction.VALIDATE);
        }

        @Override
        public UploadActions build() {
            // Rejects CREATE paired with DELETE; for example, CREATE(CREATE, DELETE) throws here,
            // while CREATE with UPDATE builds.
            if (OnDocumentDoesNotExistAction.CREATE.equals(getOnDocumentDoesNotExistAction())
                    && OnDocumentExistsAction.DELETE.equals(getOnDocumentExistsAction())) {
                throw new IllegalStateException("CREATE and DELETE actions cannot be used together");
            }
            return super.build();
        }
    }
}
