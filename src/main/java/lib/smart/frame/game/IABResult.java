/*
 * Pairs a billing response code with a readable message built from IABHelper.getResponseDesc.
 */
package lib.smart.frame.game;

class IABResult {
    int m_Response;
    String m_Message;

    public IABResult(int response, String message) {
        m_Response = response;
        // A null or blank message becomes just the code's description; otherwise the description
        // is appended in parentheses after the message.
        if (message == null || message.trim().length() == 0) {
            m_Message = IABHelper.getResponseDesc(response);
        }
        else {
            m_Message = message + " (response: " + IABHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() { return m_Response; }
    public String getMessage() { return m_Message; }
    // 0 : 成功
    public boolean isSuccess() { return m_Response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IABResult: " + getMessage(); }
}
