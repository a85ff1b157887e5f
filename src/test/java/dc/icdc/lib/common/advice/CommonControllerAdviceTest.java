/*
 * Drives the example ItemController and a local text controller through MockMvc to check how the
 * library's response advice and exception handling shape HTTP answers. Successful bodies come back
 * wrapped under "data", and a CommonResponse returned by a handler is sent as it is, with its own
 * status. Failures become a body with a code, a message and, for business errors, details. The
 * controller caches in a live Redis reached through the shared RedisTemplate, so its keys are
 * cleared before each test.
 */
package dc.icdc.lib.common.advice;

import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dc.icdc.lib.example.ExampleApplication;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class CommonControllerAdviceTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private RedisTemplate<String, Object> redisTemplate;

  @BeforeEach
  void clearCache() {
    // GET /items/{id} answers from the "item" hash before it looks at the in-memory map, so an
    // entry left by an earlier run or test class could turn the expected 404 for id 404404 into a
    // hit.
    redisTemplate.delete(List.of("items", "item"));
  }

  private ResultActions postItem(String json) throws Exception {
    return mockMvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @Test
  void wrapsBodiesAndKeepsReturnedCommonResponseWithItsStatus() throws Exception {
    // The controller returns its own CommonResponse with status CREATED, so the answer is 201 and
    // "data" holds the item directly; an absent data.data shows it was not wrapped a second time.
    postItem("{\"id\":41,\"name\":\"apple\"}")
        .andExpect(status().isCreated())
        .andExpect(jsonPath("$.data.name").value("apple"))
        .andExpect(jsonPath("$.data.data").doesNotExist());
    // Create stored the item in the "item" hash, so this read is served from Redis, converted back
    // to Item and wrapped as {"data":{...}}.
    mockMvc.perform(get("/items/41"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.data.id").value(41))
        .andExpect(jsonPath("$.data.name").value("apple"));
  }

  @Test
  void wrapsStringBodiesAsJson() throws Exception {
    mockMvc.perform(get("/text"))
        .andExpect(status().isOk())
        .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
        .andExpect(jsonPath("$.data").value("hello"));
  }

  @Test
  void validationErrorsGive400WithFieldMessagesJoined() throws Exception {
    // Only @NotBlank on name fails, giving a single message and the code "400" as a string.
    postItem("{\"id\":42,\"name\":\"\"}")
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.code").value("400"))
        .andExpect(jsonPath("$.message").value("must not be blank"));
    // No id breaks @NotNull and a blank-only name breaks @NotBlank; field errors arrive in no
    // fixed order, so both joins with "; " are accepted.
    postItem("{\"name\":\" \"}")
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value(anyOf(is("must not be null; must not be blank"),
            is("must not be blank; must not be null"))));
  }

  @Test
  void typeMismatchGives400NamingTheParameter() throws Exception {
    // "abc" cannot be converted to the Long path variable, and the message names the parameter
    // "id".
    mockMvc.perform(get("/items/abc"))
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.code").value("400"))
        .andExpect(jsonPath("$.message").value("The parameter 'id' has an invalid format or type."));
  }

  @Test
  void baseExceptionKeepsItsOwnFieldsClientErrorsKeepTheirStatusAndOthersGive500()
      throws Exception {
    // Id 404404 is not in the map, so findById throws BusinessException, whose code, message,
    // details list and NOT_FOUND status reach the client unchanged.
    mockMvc.perform(get("/items/404404"))
        .andExpect(status().isNotFound())
        .andExpect(jsonPath("$.code").value("ITEM_NOT_FOUND"))
        .andExpect(jsonPath("$.message").value("Item not found"))
        .andExpect(jsonPath("$.details[0]").value(404404));
    // A body that cannot be parsed as JSON keeps its 400 status, with the status number as code.
    postItem("not json")
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.code").value("400"));
    // /items/1 maps only GET, PUT and DELETE, so PATCH is answered with 405.
    mockMvc.perform(patch("/items/1"))
        .andExpect(status().isMethodNotAllowed())
        .andExpect(jsonPath("$.code").value("405"));
    // Any other exception becomes 500 with a generic message; the exception's own text stays out
    // of the body and no details are written.
    mockMvc.perform(get("/fail"))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.code").value("500"))
        .andExpect(jsonPath("$.message").value("Internal Server Error"))
        .andExpect(jsonPath("$.details").doesNotExist());
  }

  /**
   * Registered by the library's own scan of dc.icdc.lib.common.
   */
  @Controller
  @CommonResponseBody
  static class TextController {

    @GetMapping("/text")
    public String text() {
      // A plain String return is still wrapped and sent as JSON rather than as text.
      return "hello";
    }

    @GetMapping("/fail")
    public String fail() {
      throw new IllegalStateException("not for the client");
    }
  }
}
