package dc.icdc.lib.hi.model.dto;

import dc.icdc.lib.common.model.dto.CommonResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;

public class ResponseDTO<O> {
    /**
     * Callers create an anonymous subclass, for example new ResponseDTO<Item>() {}, so the concrete
     * response type is read from its generic superclass.
     */
    ParameterizedTypeReference<CommonResponse<O>> reference = ParameterizedTypeReference.forType(ResolvableType.forClassWithGenerics(
            CommonResponse.class, ResolvableType.forClass(getClass()).as(ResponseDTO.class).getGeneric(0)).getType());
}
