/*
 * Holds one error text, set directly or built from a Throwable whose message chain is flattened
 * into a single string.
 */
package eu.valnevan.alfred.inflow.model;

public class InflowError {

    private String text;

    public InflowError() {

    }

    public InflowError(String text) {
        this.text = text;
    }

    /**
     * Puts the type and a MESSAGE marker before the flattened chain.
     */
    public InflowError(String type, Throwable ex) {
        this.text = type + "\n MESSAGE: " + printWithCauses(ex);
    }

    public InflowError(Throwable ex) {
        this.text = printWithCauses(ex);
    }

    /**
     * Recurses down getCause(), appending each message after a CAUSE marker; a message 'a' with
     * cause 'b' gives "a\n CAUSE: b".
     */
    private String printWithCauses(Throwable e) {
        String ret = e.getMessage();
        if (e.getCause() != null) {
            ret += "\n CAUSE: ";
            ret += printWithCauses(e.getCause());
        }
        return ret;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "InflowError{" +
                "text='" + text + '\'' +
                '}';
    }
}
