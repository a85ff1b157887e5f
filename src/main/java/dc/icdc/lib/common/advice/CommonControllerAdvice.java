/*
 * Wraps controller results in a CommonResponse and turns exceptions into CommonResponse error
 * bodies. Wrapping applies only to controllers or handler methods that carry CommonResponseBody. A
 * body that is already a CommonResponse passes through, and its status becomes the HTTP status.
 * Validation and parameter-type failures get 400 responses. Every other exception is routed by
 * type: BaseException bodies carry its code, message and status, and other exceptions expose only
 * a status reason phrase.
 */
package dc.icdc.lib.common.advice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dc.icdc.lib.common.exception.BaseException;
import dc.icdc.lib.common.model.dto.CommonResponse;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.util.WebUtils;

@RestControllerAdvice
public class CommonControllerAdvice implements ResponseBodyAdvice<Object> {

  /**
   * The annotation that turns on wrapping. It is checked on the controller class first, then on
   * the handler method.
   */
  private static final Class<? extends Annotation> ANNOTATION_TYPE = CommonResponseBody.class;

  /**
   * Used only when the string converter was chosen, because that converter cannot serialize the
   * wrapper object itself.
   */
  @Autowired
  private ObjectMapper objectMapper;

  @Override
  public boolean supports(
      MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
    // The class check goes through AnnotatedElementUtils, so it also finds the annotation via
    // meta-annotations and inherited types. The method check looks at the handler method only.
    return (
        AnnotatedElementUtils.hasAnnotation(returnType.getContainingClass(), ANNOTATION_TYPE)
            || returnType.hasMethodAnnotation(ANNOTATION_TYPE));
  }

  @Override
  public Object beforeBodyWrite(
      Object body,
      MethodParameter returnType,
      MediaType selectedContentType,
      Class<? extends HttpMessageConverter<?>> selectedConverterType,
      ServerHttpRequest request,
      ServerHttpResponse response) {

    // A prebuilt CommonResponse is sent unchanged and not wrapped a second time. Its own status,
    // or 200 when that is null, replaces the response status.
    if (body instanceof CommonResponse<?> commonResponse) {
      HttpStatus httpStatus =
          (commonResponse.getHttpStatus() != null) ? commonResponse.getHttpStatus() : HttpStatus.OK;
      response.setStatusCode(httpStatus);
      return body;
    } else if (StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)) {
      // The string converter writes only a String, so the wrapped body goes out as JSON text.
      response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
      try {
        // For example, a handler returning "ok" sends the JSON text of
        // CommonResponse.success("ok") instead of the bare string.
        return objectMapper.writeValueAsString(CommonResponse.success(body));
      } catch (JsonProcessingException e) {
        // This exception is neither a bad-request nor an ErrorResponse type, so the catch-all
        // handler below answers it with 500.
        throw new HttpMessageNotWritableException("Could not write the wrapped body", e);
      }
    } else {
      // Other converters, such as the Jackson one, serialize the wrapper object directly.
      return CommonResponse.success(body);
    }
  }

  /**
   * Handles MethodArgumentNotValidException and returns a ResponseEntity.
   */
  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<CommonResponse<?>> handleMethodArgumentNotValidException(
      MethodArgumentNotValidException ex) {
    ex.printStackTrace();

    BindingResult bindingResult = ex.getBindingResult();
    List<FieldError> fieldErrorList = bindingResult.getFieldErrors();
    // Only field errors are used, so object-level errors add nothing to the message. For example,
    // two failed fields give "must not be null; size must be between 1 and 10". No field errors
    // give an empty message, and a null default message is joined as the text "null".
    String errorMessage =
        fieldErrorList.stream()
            .map(DefaultMessageSourceResolvable::getDefaultMessage) // Get error messages
            .collect(Collectors.joining("; ")); // Join with semicolons

    CommonResponse<?> errorResponse =
        CommonResponse.failure(
            Integer.toString(HttpStatus.BAD_REQUEST.value()), // HTTP 400 error code
            errorMessage);

    // Return ResponseEntity with HTTP 400 Bad Request status
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
  }

  @ExceptionHandler(MethodArgumentTypeMismatchException.class)
  public ResponseEntity<CommonResponse<?>> handleMethodArgumentTypeMismatchException(
      MethodArgumentTypeMismatchException ex) {

    ex.printStackTrace();

    // getName is the failing parameter's name. For example, "?id=abc" bound to a numeric id gives
    // "The parameter 'id' has an invalid format or type."
    String message =
        String.format("The parameter '%s' has an invalid format or type.", ex.getName());
    CommonResponse<?> errorResponse =
        CommonResponse.failure(Integer.toString(HttpStatus.BAD_REQUEST.value()), message);

    // Return ResponseEntity with HTTP 400 Bad Request status
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
  }

  /**
   * Spring prefers the two more specific handlers above for their exception types; everything else
   * lands here. A null details list and an empty one both take the no-details path.
   */
  @ExceptionHandler(Exception.class)
  public final ResponseEntity<CommonResponse<?>> exceptionHandler(
      Exception ex, WebRequest request) {

    HttpHeaders headers = new HttpHeaders();
    if (ex instanceof BaseException be) {
      if (be.getDetails() != null && !be.getDetails().isEmpty()) {
        return handleExceptionWithDetails(be, headers, request);
      } else {
        return handleInternalException(be, headers, request);
      }
    } else {
      return handleException(ex, headers, request);
    }
  }

  private ResponseEntity<CommonResponse<?>> handleException(
      Exception ex, HttpHeaders headers, WebRequest request) {

    // Spring MVC's client errors, such as an unreadable body or an unsupported method, keep their
    // status; unknown exceptions give 500. Only the status's reason is exposed, never the
    // exception message.
    HttpStatus status = ex instanceof HttpMessageNotReadableException ? HttpStatus.BAD_REQUEST
        : ex instanceof ErrorResponse errorResponse ? HttpStatus.valueOf(errorResponse.getStatusCode().value())
        : HttpStatus.INTERNAL_SERVER_ERROR;
    // The code is the numeric status as text. For example, an unsupported HTTP method gives "405"
    // with "Method Not Allowed".
    CommonResponse<?> body =
        CommonResponse.failure(String.valueOf(status.value()), status.getReasonPhrase());
    return handleExceptionInternal(ex, body, headers, status, request);
  }

  private ResponseEntity<CommonResponse<?>> handleInternalException(
      BaseException be, HttpHeaders headers, WebRequest request) {

    // getMessage is overridden in BaseException, so this is the plain message, not the "code -
    // message" text.
    CommonResponse<?> body = CommonResponse.failure(be.getCode(), be.getMessage());
    HttpStatus status = be.getHttpStatus();
    return handleExceptionInternal(be, body, headers, status, request);
  }

  private ResponseEntity<CommonResponse<?>> handleExceptionWithDetails(
      BaseException be, HttpHeaders headers, WebRequest request) {

    CommonResponse<?> body =
        CommonResponse.failure(be.getCode(), be.getMessage(), be.getDetails());
    HttpStatus status = be.getHttpStatus();
    return handleExceptionInternal(be, body, headers, status, request);
  }

  private ResponseEntity<CommonResponse<?>> handleExceptionInternal(
      Exception ex, CommonResponse<?> body, HttpHeaders headers, HttpStatus status,
      WebRequest request) {

    // Only 500 responses store the exception under the servlet error attribute, where later
    // request processing that reads it can find the failure. Client errors leave it unset.
    if (HttpStatus.INTERNAL_SERVER_ERROR.equals(status)) {
      request.setAttribute(WebUtils.ERROR_EXCEPTION_ATTRIBUTE, ex, WebRequest.SCOPE_REQUEST);
    }
    
    // headers is always empty here, so only body and status vary between the handlers.
    return new ResponseEntity<>(body, headers, status);
    
  }

}
