/*
 * Checks that an anonymous subclass of ResponseDTO exposes, through its reference field, the full
 * generic type CommonResponse<Item>, so a plain ObjectMapper can read a body into it.
 */
package dc.icdc.lib.hi.model.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import dc.icdc.lib.common.model.dto.CommonResponse;
import dc.icdc.lib.example.Item;

import org.junit.jupiter.api.Test;

class ResponseDTOTest {

    @Test
    void referenceReadsTheBodyAsTheCallersType() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // The empty braces create a subclass, which is what lets the type argument Item be
        // recovered at run time.
        var reference = new ResponseDTO<Item>() {}.reference;
        CommonResponse<Item> response = objectMapper.readValue("{\"data\":{\"id\":1,\"name\":\"apple\"}}",
                objectMapper.constructType(reference.getType()));
        assertThat(response.getData()).isEqualTo(new Item(1L, "apple"));
    }
}
