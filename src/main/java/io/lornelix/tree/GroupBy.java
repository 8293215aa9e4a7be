package io.lornelix.tree;

import io.lornelix.collection.ArrayByte;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Define the group result (so as group by).
 */
public class GroupBy {

  private List<Tree> groups = new ArrayList<>();

  /**
   * Add a element.
   * 
   * @param elt
   *          group element.
   */
  public void add(Tree elt) {
    groups.add(elt);
  }

  /**
   * Get the group element at position i.
   * 
   * @param i
   *          position.
   * @return the element.
   */
  public Tree getExpression(int i) {
    return groups.get(i);
  }

  /**
   * Check if the group contains the expression.
   * 
   * @param elt
   *          expression.
   * @return true if the group contain it.
   */
  public boolean contains(Tree elt) {
    // Matching relies on the equals of the group expressions.
    return groups.contains(elt);
  }

  /**
   * Stream on group elements.
   * 
   * @return stream of group element.
   */
  public Stream<Tree> getGroups() {
    return groups.stream();
  }

  /**
   * The size of the group.
   * 
   * @return size.
   */
  public int size() {
    return groups.size();
  }

  public void getSelectDims(Line line, ArrayByte dims) {
    // The buffer is reset first, so dims ends up holding only this line's keys, one per group
    // expression, in the order they were added.
    dims.size = 0;
    for (Tree e : groups) {
      e.addDim(line, dims, e.getFieldType());
    }
  }
}
