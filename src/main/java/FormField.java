/**
 * A field of a page's form: the name and value that its submit sends.
 */
interface FormField {
    /**
     * The name under which the submit sends this field's value.
     */
    String getName();
    String getValue();
}
