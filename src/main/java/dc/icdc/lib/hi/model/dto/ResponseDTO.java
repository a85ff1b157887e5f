package dc.icdc.lib.hi.model.dto;

import dc.icdc.lib.common.model.dto.CommonResponse;

import org.springframework.core.ParameterizedTypeReference;

public class ResponseDTO<O> {
    /**
     * The empty braces create an anonymous subclass, which lets ParameterizedTypeReference capture
     * the generic response type.
     */
    ParameterizedTypeReference<CommonResponse<O>> reference = new ParameterizedTypeReference<>() {
    };
}
