/*
 * Checks HostIntegrationHelper against a MockWebServer that plays the remote host: how a call is
 * built from its configuration and the DTO, how answers are read as the caller's type, and how
 * failures become HostException. One static server is started while properties are registered, so
 * every common.hi.integrations entry points at its address. Requests and their counts therefore
 * carry over between tests, which is why recorded requests are drained before each test and counts
 * are compared against a starting value. Each test enqueues its answers before it calls.
 */
package dc.icdc.lib.hi.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dc.icdc.lib.common.model.dto.CommonResponse;
import dc.icdc.lib.example.ExampleApplication;
import dc.icdc.lib.example.Item;
import dc.icdc.lib.hi.exception.HostException;
import dc.icdc.lib.hi.model.dto.HostIntegrationDTO;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class HostIntegrationHelperTest {

    /**
     * Static so it exists before the Spring context, which needs its port when the properties are
     * resolved.
     */
    private static final MockWebServer server = new MockWebServer();
    private static final String ITEM_JSON = "{\"id\":1,\"name\":\"apple\"}";
    /**
     * An anonymous subclass, so the type argument Item is kept at run time.
     */
    private static final ParameterizedTypeReference<Item> ITEM = new ParameterizedTypeReference<>() {};

    @Autowired
    private HostIntegrationHelper hostIntegrationHelper;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void integrations(DynamicPropertyRegistry registry) throws IOException {
        // Must start before getHostName and getPort are read.
        server.start();
        String base = "http://" + server.getHostName() + ":" + server.getPort();
        String prefix = "common.hi.integrations.";
        // A one-second response timeout, which the delayed answer in the timeout test exceeds.
        registry.add("common.hi.httpclient.responseTimeoutMillis", () -> 1000);
        // Without a configured httpMethod, item-get is expected to send GET, and item-create,
        // which carries a body in these tests, POST.
        registry.add(prefix + "item-get.uri", () -> base + "/items/{id}");
        registry.add(prefix + "item-create.uri", () -> base + "/items");
        registry.add(prefix + "item-put.uri", () -> base + "/items/1");
        registry.add(prefix + "item-put.parameters.httpMethod", () -> "PUT");
        // Entries under httpHeaders become request headers for that service.
        registry.add(prefix + "item-put.parameters.httpHeaders.Content-Type", () -> "application/json");
        registry.add(prefix + "item-delete.uri", () -> base + "/items/{id}");
        registry.add(prefix + "item-delete.parameters.httpMethod", () -> "DELETE");
        registry.add(prefix + "item-retry.uri", () -> base + "/items");
        // Two retries mean up to three requests per call, 10 ms apart.
        registry.add(prefix + "item-retry.retry", () -> 2);
        registry.add(prefix + "item-retry.retryIntervalMillis", () -> 10);
        registry.add(prefix + "item-retry.parameters.httpMethod", () -> "GET");
        registry.add(prefix + "item-patch.uri", () -> base + "/items");
        // PATCH is not accepted by the helper, so calls to this service fail with HE0001.
        registry.add(prefix + "item-patch.parameters.httpMethod", () -> "PATCH");
        // Taken from a socket that is closed at once, so connections to this address are refused.
        String closed = "http://" + server.getHostName() + ":" + closedPort() + "/items";
        registry.add(prefix + "item-closed.uri", () -> closed);
        registry.add(prefix + "item-closed.parameters.httpMethod", () -> "GET");
    }

    @BeforeEach
    void forgetEarlierRequests() throws InterruptedException {
        // Requests made by earlier tests stay recorded on the shared server; draining them with a
        // short wait lets takeRequest here see only this test's requests.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
        }
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.shutdown();
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE).setBody(body);
    }

    private static HttpHeaders traceHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Trace", "t-1");
        return headers;
    }

    private HostException failure(String serviceName) {
        // Makes a call with no body that expects an Item and returns the HostException it throws.
        return catchThrowableOfType(HostException.class, () -> hostIntegrationHelper.integrate(
                HostIntegrationDTO.<Void, Item>builder().serviceName(serviceName).reference(ITEM).build()));
    }

    @Test
    void postAndPutSendBodyHeadersAndContentTypeAndReadTypedAnswer() throws Exception {
        for (String serviceName : new String[] {"item-create", "item-put"}) {
            // The answer wraps the item under "data" to match the CommonResponse<Item> reference.
            server.enqueue(json(200, "{\"data\":" + ITEM_JSON + "}"));
            CommonResponse<Item> response = hostIntegrationHelper.integrate(
                    HostIntegrationDTO.<Item, CommonResponse<Item>>builder().serviceName(serviceName)
                            .requestBody(new Item(1L, "apple")).headers(traceHeader())
                            .reference(new ParameterizedTypeReference<>() {}).build());
            assertThat(response.getData()).isEqualTo(new Item(1L, "apple"));

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertThat(request.getMethod()).isEqualTo(serviceName.equals("item-put") ? "PUT" : "POST");
            // The body is the item serialized compactly, with id before name.
            assertThat(request.getBody().readUtf8()).isEqualTo(ITEM_JSON);
            assertThat(request.getHeader("X-Trace")).isEqualTo("t-1");
            // application/json is expected for both services, including item-create, which sets no
            // header in its configuration.
            assertThat(request.getHeader(HttpHeaders.CONTENT_TYPE)).isEqualTo(MediaType.APPLICATION_JSON_VALUE);
        }
    }

    @Test
    void getAndDeleteFillPathQueryAndPaginationAndReadTypedAnswer() throws Exception {
        for (String serviceName : new String[] {"item-get", "item-delete"}) {
            server.enqueue(json(200, ITEM_JSON));
            Item item = hostIntegrationHelper.integrate(HostIntegrationDTO.<Void, Item>builder()
                    .serviceName(serviceName).pathVariables(Map.of("id", 7)).queryParams(Map.of("q", "a b"))
                    .pageable(PageRequest.of(2, 5)).headers(traceHeader()).reference(ITEM).build());
            assertThat(item).isEqualTo(new Item(1L, "apple"));

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertThat(request.getMethod()).isEqualTo(serviceName.equals("item-get") ? "GET" : "DELETE");
            // Worked path: {id} becomes 7, paging adds page=2&size=5 ahead of the query parameter,
            // and the space in "a b" is encoded as %20.
            assertThat(request.getPath()).isEqualTo("/items/7?page=2&size=5&q=a%20b");
            assertThat(request.getHeader("X-Trace")).isEqualTo("t-1");
        }
    }

    @Test
    void serverErrorOnGetIsRetriedThenFailsAndClientErrorIsNotRetried() {
        // The server's count spans all tests, so only the difference is checked.
        int before = server.getRequestCount();
        for (int i = 0; i < 3; i++) {
            server.enqueue(json(503, "{}"));
        }
        HostException exception = failure("item-retry");
        // One first attempt plus two retries, which uses up the three queued 503s.
        assertThat(server.getRequestCount() - before).isEqualTo(3);
        // HE0002 marks a failed remote call; the 503 appears in the message while the exception's
        // own status is 500.
        assertThat(exception.getCode()).isEqualTo("HE0002");
        assertThat(exception.getMessage()).contains("503");
        assertThat(exception.getHttpStatus()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(exception.getServiceName()).isEqualTo("item-retry");

        before = server.getRequestCount();
        // The 404 is requested once: client errors are not retried, even for a service that has
        // retries.
        server.enqueue(json(404, "{}"));
        assertThat(failure("item-retry").getMessage()).contains("404");
        assertThat(server.getRequestCount() - before).isEqualTo(1);
    }

    @Test
    void unsupportedMethodAndUnreachableHostFailNamingTheService() {
        HostException invalidMethod = failure("item-patch");
        // HE0001 for the rejected method, still naming the service.
        assertThat(invalidMethod.getCode()).isEqualTo("HE0001");
        assertThat(invalidMethod.getServiceName()).isEqualTo("item-patch");

        HostException unreachable = failure("item-closed");
        assertThat(unreachable.getCode()).isEqualTo("HE0002");
        assertThat(unreachable.getServiceName()).isEqualTo("item-closed");
        // The exception keeps the connection error text as its only detail.
        assertThat(unreachable.getDetails()).singleElement().asString().contains("Connection refused");
    }

    @Test
    void responseTimeoutFromHttpClientSettingsEndsTheCall() {
        // Headers delayed three seconds exceed the one-second timeout, so the call fails with
        // HE0002 instead of waiting.
        server.enqueue(json(200, ITEM_JSON).setHeadersDelay(3, TimeUnit.SECONDS));
        HostException exception = failure("item-put");
        assertThat(exception.getCode()).isEqualTo("HE0002");
    }

    @Test
    void exampleRemoteEndpointsReturnTheAnswerOrAFailure() throws Exception {
        server.enqueue(json(200, "{\"data\":" + ITEM_JSON + "}"));
        // The remote {"data":...} answer is read as CommonResponse<Item> and handed to the client
        // as it is.
        mockMvc.perform(get("/remote/items/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.name").value("apple"));

        server.enqueue(json(500, "{}"));
        // A remote 500 reaches the client as 500 with code HE0002, and no details are written to
        // the body.
        mockMvc.perform(post("/remote/items").contentType(MediaType.APPLICATION_JSON).content(ITEM_JSON))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.code").value("HE0002"))
                .andExpect(jsonPath("$.details").doesNotExist());
    }
}
