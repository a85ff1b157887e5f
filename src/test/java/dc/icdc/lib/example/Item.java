/*
 * Example value with an id and a name, checked by bean validation whenever a controller takes it
 * with @Valid.
 */
package dc.icdc.lib.example;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item {
  @NotNull
  private Long id;
  @NotBlank
  private String name;
}
