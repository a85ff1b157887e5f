/*
 * Carries an error code, a plain message, optional serializable details and the HTTP status that
 * the controller advice uses for the response. Fields are set once in the constructors.
 */
package dc.icdc.lib.common.exception;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpStatus;

public class BaseException extends RuntimeException {

  private final String code;
  private final String message;
  private final List<Serializable> details;
  private final HttpStatus httpStatus;

  protected BaseException(String code, String message, List<Serializable> details, HttpStatus httpStatus, Throwable cause) {
    // The superclass receives "code - message", for example "E001 - Not found", while getMessage
    // below returns only "Not found". A null code shows as "null - ...".
    super(generateMessage(code, message), cause);
    this.code = code;
    this.message = message;
    this.details = details;
    this.httpStatus = httpStatus;
  }
  
  protected BaseException(String code, String message, List<Serializable> details, HttpStatus httpStatus) {
    super(generateMessage(code, message), null);
    this.code = code;
    this.message = message;
    this.details = details;
    this.httpStatus = httpStatus;
  }

  protected static String generateMessage(String errorCode, String message) {
    return errorCode + " - " + message;
  }

  public String getCode() {
    return code;
  }

  /**
   * Overriding getMessage hides the combined superclass text from callers that use this method.
   */
  @Override
  public String getMessage() {
    return message;
  }

  public List<Serializable> getDetails() {
    return details;
  }

  public HttpStatus getHttpStatus() {
    return httpStatus;
  }
}
