/*
 * Plain counters that Req.getReqs increments as it checks statements: table-name matches, parse
 * errors, and valid and rejected requirements.
 */
package io.lornelix.admin;

public class ReqStatistics
{
  private int count;
  private int tableMatch;
  private int errors;
  private int notValid;

  public int getCount()
  {
    return count;
  }

  public void incCount()
  {
    this.count++;
  }

  public int getTableMatch()
  {
    return tableMatch;
  }

  public void incTableMatch()
  {
    this.tableMatch++;
  }

  public int getErrors()
  {
    return errors;
  }

  public void incErrors()
  {
    this.errors++;
  }

  public int getNotValid()
  {
    return notValid;
  }

  public void incNotValid()
  {
    this.notValid++;
  }
}
