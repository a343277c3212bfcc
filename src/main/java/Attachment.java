/**
 * Callbacks to attach and detach something, plus one for reporting an exception.
 */
interface Attachment {
   void attach();
   void detach();
   void onError(Exception ex);
}
