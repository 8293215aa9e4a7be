/*
 * Contract for combining analysis requests into a new list, given the cardinality computer.
 */
package io.lornelix.admin;

import java.util.List;

interface IndexMerger {

    List<AbstractReq> merge(List<AbstractReq> reqs, CardinalityComputer computer);

}
