package emas;

/**
 * InvalidAppletArgumentsException is thrown when a missing or invalid
 * name-value pair is provided as an applet argument.
 */
public class InvalidAppletArgumentsException extends Exception {

    /** 
     * Constructs an InvalidAppletArgumentsException with no detail message.
     */
    public InvalidAppletArgumentsException() {
    }

    /** 
     * Constructs an InvalidAppletArgumentsException with a detailed message
     * provided.
     *
     * @param   message  the detail message
     */
    public InvalidAppletArgumentsException(String message) {
        super(message);
    }

    /** 
     * Constructs an InvalidAppletArgumentsException with the specified cause
     * and the detail message of the cause.
     * Note that the detail message is initialized with
     * (cause==null ? null : cause.toString()) -- i.e. likely to be that of
     * the cause, or null if the cause itself was null.
     *
     * @param   cause  the cause of the exception. 
     *                    A null value is permitted, and indicates that the 
     *                    cause was nonexistent or unknown.
     */
    public InvalidAppletArgumentsException(Throwable cause) {
        super(cause);
    }

    /** 
     * Constructs a InvalidAppletArgumentsException with the specified detail message
     * and cause.
     *
     * @param   message  The detail message
     * @param   cause  the cause of the exception. 
     *                    A null value is permitted, and indicates that the 
     *                    cause was nonexistent or unknown.
     */
    public InvalidAppletArgumentsException(String message, Throwable cause) {
        super(message, cause);
    }
}
