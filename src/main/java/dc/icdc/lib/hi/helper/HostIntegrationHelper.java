/*
 * Calls a configured remote service by name and returns its response body as the type the caller
 * asks for. integrate looks up the service's configuration and picks the HTTP method from it. POST
 * and PUT go to a body path; GET and DELETE go to a URI-building path that retries. Both paths
 * block until the response arrives. An exception raised inside the call leaves integrate as a
 * HostException with the service name: HE0001 for an unsupported method, HE0002 for the rest.
 */
package dc.icdc.lib.hi.helper;

import dc.icdc.lib.hi.config.IntegrationProperties;
import dc.icdc.lib.hi.exception.HostException;
import dc.icdc.lib.hi.model.dto.HostIntegrationConfigDTO;
import dc.icdc.lib.hi.model.dto.HostIntegrationDTO;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Component
public class HostIntegrationHelper {

    private final static Logger log = LoggerFactory.getLogger(HostIntegrationHelper.class);
    private final static String STATUS_ERROR_MESSAGE = "Host integration error status:";
    
    @Autowired
    private IntegrationProperties integrationProperties;

    @Autowired
    private WebClient webClient;

    public <I,O> O integrate(HostIntegrationDTO<I,O> hostIntegrationDTO) throws HostException {
        var hostIntegrationConfigDTO = getIntegrationConfig(hostIntegrationDTO.getServiceName());
        O output;

        try {
            // An unknown service name gives a null configuration, and the exception that follows
            // ends in the HE0002 branch with no details. Method names match case-sensitively, so
            // "post" falls to the default.
            var httpMethod = hostIntegrationConfigDTO.getParameters().getHttpMethod();
            output = switch (httpMethod){
                case "POST" -> integrateWithBodyUriSpec(webClient.post(), hostIntegrationDTO);
                case "PUT" -> integrateWithBodyUriSpec(webClient.put(), hostIntegrationDTO);
                case "GET" -> integrateWithHeaderUriSpec(webClient.get(), hostIntegrationDTO);
                case "DELETE" -> integrateWithHeaderUriSpec(webClient.delete(), hostIntegrationDTO);
                default -> {log.error("Invalid HTTP method! Was: " + httpMethod);
                    // The HostException branch below catches this, logs it again and rethrows it
                    // unchanged.
                    throw new HostException(hostIntegrationDTO.getServiceName(),"HE0001","Invalid HTTP method!", List.of("Invalid HTTP method! Was: " + httpMethod), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            };
        } catch (HostException he){
            log.error("[HostException][ServiceName:{},ErrorCode:{},ErrorMessage:{}]", hostIntegrationDTO.getServiceName(), he.getCode(), he.getMessage(), he);
            throw he;
        } catch (WebClientRequestException wcre){
            log.error("[HostException][ServiceName:{},ErrorCause:{}]", hostIntegrationDTO.getServiceName(), wcre.getCause(), wcre);
            throw new HostException(hostIntegrationDTO.getServiceName(),"HE0002","Host integration error!", wcre.getCause().getMessage() == null ? null : List.of(wcre.getCause().getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            log.error("[HostException][ServiceName:{},ErrorCause:{}]", hostIntegrationDTO.getServiceName(), e.getCause(), e);
            throw new HostException(hostIntegrationDTO.getServiceName(),"HE0002","Host integration error!", null, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return output;
    }

    /**
     * The Content-Type comes from the service's configured httpHeaders, e.g. "application/json".
     * Unlike the GET and DELETE path, this path has no pagination, query or path variables, and no
     * retry.
     */
    private <I,O> O integrateWithBodyUriSpec(WebClient.RequestBodyUriSpec bodyUriSpec, HostIntegrationDTO<I,O> hostIntegrationDTO){
        var hostIntegrationConfigDTO = getIntegrationConfig(hostIntegrationDTO.getServiceName());
        var contentType = MediaType.parseMediaType((String) hostIntegrationConfigDTO.getParameters().getHttpHeaders().get("Content-Type"));

        if(hostIntegrationDTO.getRequestBody() != null){
            bodyUriSpec.bodyValue(hostIntegrationDTO.getRequestBody());
        }
        if(hostIntegrationDTO.getHeaders() != null) {
            bodyUriSpec.headers(httpHeaders -> httpHeaders.addAll(hostIntegrationDTO.getHeaders()));
        }
        return bodyUriSpec
                .uri(hostIntegrationConfigDTO.getUri())
                .contentType(contentType)
                .retrieve()
                .bodyToMono(hostIntegrationDTO.getReference())
                .block();
    }
    /**
     * GET and DELETE path: the request is built from the configured URI, then retried on failure
     * other than a 4xx answer.
     */
    private <I,O> O integrateWithHeaderUriSpec(WebClient.RequestHeadersUriSpec<?> headersUriSpec, HostIntegrationDTO<I,O> hostIntegrationDTO){
        var hostIntegrationConfigDTO = getIntegrationConfig(hostIntegrationDTO.getServiceName());
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(hostIntegrationConfigDTO.getUri());

        // Page and size are added before the caller's query parameters, so they come first in the
        // query string. Path variables are filled into {name} placeholders only when toUriString
        // builds the string, so adding them last still takes effect.
        addPagination(hostIntegrationDTO, uriBuilder);
        addQueryParams(hostIntegrationDTO, uriBuilder);
        addHeaders(headersUriSpec, hostIntegrationDTO);
        addPathVariables(hostIntegrationDTO, uriBuilder);

        // With retry = 2 and retryIntervalMillis = 500, at most three requests are sent, 500 ms
        // apart. A 503 is retried. A 404 gives "Host integration error status:404 NOT_FOUND",
        // which matches the 4 prefix and stops at once. When retries run out, the last failure
        // itself is raised.
        return headersUriSpec.uri(URI.create(uriBuilder.toUriString()))
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError, response -> exceptionHandling(response, hostIntegrationDTO))
                .onStatus(HttpStatusCode::is5xxServerError, response -> exceptionHandling(response, hostIntegrationDTO))
                .bodyToMono(hostIntegrationDTO.getReference())
                .retryWhen(Retry.fixedDelay(hostIntegrationConfigDTO.getRetry(), Duration.ofMillis(hostIntegrationConfigDTO.getRetryIntervalMillis()))
                        // A 4xx answer would come back the same, so only other failures are retried.
                        .filter(throwable -> !(throwable instanceof HostException he && he.getMessage().startsWith(STATUS_ERROR_MESSAGE + "4")))
                        .onRetryExhaustedThrow((retrySpec, retrySignal) -> retrySignal.failure()))
                .block();
    }

    /**
     * Every error status becomes HE0002 with status 500. The host's real status survives only in
     * the message text, which the retry filter reads.
     */
    private <I, O> Mono<? extends Throwable> exceptionHandling(ClientResponse clientResponse, HostIntegrationDTO<I, O> hostIntegrationDTO) {
        return Mono.error(new HostException(hostIntegrationDTO.getServiceName(),"HE0002",STATUS_ERROR_MESSAGE + clientResponse.statusCode(),null, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    private <I, O> void addPathVariables(HostIntegrationDTO<I, O> hostIntegrationDTO, UriComponentsBuilder uriBuilder) {
        if(hostIntegrationDTO.getPathVariables() != null){
            uriBuilder.uriVariables(hostIntegrationDTO.getPathVariables());
        }
    }

    private <I, O> void addHeaders(WebClient.RequestHeadersUriSpec<?> headersUriSpec, HostIntegrationDTO<I, O> hostIntegrationDTO) {
        if(hostIntegrationDTO.getHeaders() != null) {
            // addAll appends to any values already present for a header name.
            headersUriSpec.headers(httpHeaders -> httpHeaders.addAll(hostIntegrationDTO.getHeaders()));
        }
    }

    private <I, O> void addQueryParams(HostIntegrationDTO<I, O> hostIntegrationDTO, UriComponentsBuilder uriBuilder) {
        if(hostIntegrationDTO.getQueryParams() != null){
            hostIntegrationDTO.getQueryParams().forEach(uriBuilder::queryParam);
        }
    }

    /**
     * Page number and size are sent as given, e.g. page 0 and size 20 add page=0&size=20.
     */
    private <I, O> void addPagination(HostIntegrationDTO<I, O> hostIntegrationDTO, UriComponentsBuilder uriBuilder) {
        if(hostIntegrationDTO.getPageable() != null){
            uriBuilder.queryParam("page", hostIntegrationDTO.getPageable().getPageNumber());
            uriBuilder.queryParam("size", hostIntegrationDTO.getPageable().getPageSize());
        }
    }

    private HostIntegrationConfigDTO getIntegrationConfig(String serviceName){
        return integrationProperties.getIntegration(serviceName);
    }
}
