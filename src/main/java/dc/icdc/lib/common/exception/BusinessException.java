/*
 * A BaseException subtype with no extra state. Its constructors pass every argument to
 * BaseException, so the advice renders it the same way as ApplicationException.
 */
package dc.icdc.lib.common.exception;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpStatus;

public class BusinessException extends BaseException {

  public BusinessException(String code, String message, List<Serializable> details, HttpStatus httpStatus, Throwable cause) {
    super(code, message, details, httpStatus, cause);
  }
  
  public BusinessException(String code, String message, List<Serializable> details, HttpStatus httpStatus) {
    super(code, message, details, httpStatus);
  }
}
