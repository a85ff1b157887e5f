/*
 * Serves create, read, update and delete for items, writing each change first to the in-memory map
 * and then to the Redis list and hash. Reads try Redis first and fall back to the map. Every cache
 * update gets findAll as its fallback, so a missing list is rebuilt from the map, which by then
 * already holds the change. The two remote endpoints forward to the configured services "item-get"
 * and "item-create" and return their answer unchanged.
 */
package dc.icdc.lib.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import dc.icdc.lib.common.advice.CommonResponseBody;
import dc.icdc.lib.common.exception.BusinessException;
import dc.icdc.lib.common.helper.RedisHelper;
import dc.icdc.lib.common.model.dto.CommonResponse;
import dc.icdc.lib.hi.helper.HostIntegrationHelper;
import dc.icdc.lib.hi.model.dto.HostIntegrationDTO;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Items kept in a map that stands for the database, cached in Redis as a list ("items") and a hash
 * ("item"); /remote calls the same endpoints through HostIntegrationHelper.
 */
@Controller
@CommonResponseBody
@RequiredArgsConstructor
public class ItemController {

  private static final String LIST_KEY = "items";
  private static final String HASH_KEY = "item";

  /**
   * A concurrent map because requests may run on several threads; unlike the Redis entries, it
   * does not survive a restart.
   */
  private final Map<Long, Item> database = new ConcurrentHashMap<>();
  private final RedisHelper redisHelper;
  private final HostIntegrationHelper hostIntegrationHelper;
  private final ObjectMapper objectMapper;

  @PostMapping("/items")
  public CommonResponse<Item> create(@Valid @RequestBody Item item) {
    database.put(item.getId(), item);
    // The map is updated first, so findAll already includes the new item if the list has to be
    // rebuilt.
    redisHelper.pushItemToListCache(LIST_KEY, item, this::findAll);
    redisHelper.save(HASH_KEY, item.getId().toString(), item);
    CommonResponse<Item> response = CommonResponse.success(item);
    // The advice sends this status instead of 200.
    response.setHttpStatus(HttpStatus.CREATED);
    return response;
  }

  @GetMapping("/items")
  public List<Item> list() {
    List<Item> items = redisHelper.getListFromCache(LIST_KEY, Item.class);
    // An empty cached list is treated like a missing one, so while the map is empty every call
    // reads the map and saves again.
    if (items.isEmpty()) {
      items = findAll();
      redisHelper.saveListToCache(LIST_KEY, items);
    }
    return items;
  }

  @GetMapping("/items/{id}")
  public Item get(@PathVariable Long id) {
    // Two round trips, a check and then a read; the read returns a generic value that is converted
    // to Item.
    if (redisHelper.exists(HASH_KEY, id.toString())) {
      return objectMapper.convertValue(redisHelper.findById(HASH_KEY, id.toString()), Item.class);
    }
    return findById(id);
  }

  @PutMapping("/items/{id}")
  public Item update(@PathVariable Long id, @RequestBody Item item) {
    // Called only for its check: an unknown id throws NOT_FOUND before anything is written.
    findById(id);
    // The id in the path wins over any id in the body.
    item.setId(id);
    database.put(id, item);
    redisHelper.updateItemInListCache(LIST_KEY, Item.class, item, cached -> id.equals(cached.getId()),
        this::findAll);
    redisHelper.save(HASH_KEY, id.toString(), item);
    return item;
  }

  @DeleteMapping("/items/{id}")
  public void delete(@PathVariable Long id) {
    // Removing an unknown id is not an error, and the caches are still asked to drop it.
    database.remove(id);
    redisHelper.deleteItemFromListCache(LIST_KEY, Item.class, cached -> id.equals(cached.getId()),
        this::findAll);
    redisHelper.deleteById(HASH_KEY, id.toString());
  }

  @GetMapping("/remote/items/{id}")
  public CommonResponse<Item> remoteGet(@PathVariable Long id) {
    // The "id" path variable fills {id} in the configured uri; the anonymous
    // ParameterizedTypeReference keeps CommonResponse<Item>, so the answer is read as that type.
    return hostIntegrationHelper.integrate(HostIntegrationDTO.<Void, CommonResponse<Item>>builder()
        .serviceName("item-get")
        .pathVariables(Map.of("id", id))
        .reference(new ParameterizedTypeReference<>() {})
        .build());
  }

  @PostMapping("/remote/items")
  public CommonResponse<Item> remoteCreate(@RequestBody Item item) {
    // The request body is passed on unchanged to the "item-create" service.
    return hostIntegrationHelper.integrate(HostIntegrationDTO.<Item, CommonResponse<Item>>builder()
        .serviceName("item-create")
        .requestBody(item)
        .reference(new ParameterizedTypeReference<>() {})
        .build());
  }

  private List<Item> findAll() {
    // Returns a copy, so callers and the cache helper never hold a view of the live map.
    return new ArrayList<>(database.values());
  }

  private Item findById(Long id) {
    Item item = database.get(id);
    if (item == null) {
      throw new BusinessException("ITEM_NOT_FOUND", "Item not found", List.of(id),
          HttpStatus.NOT_FOUND);
    }
    return item;
  }
}
