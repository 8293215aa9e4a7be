/*
 * A constant string node. As a string it evaluates and casts to "PWR", as a number to 1, as a
 * boolean to true, and as an instant to the current time. Its source text is ValStr.NULL_STRING,
 * not its value, and a converter visits only the node itself.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;

import java.time.Instant;

public class PowerBiImpersonate extends Constant {

  private static final Str CONSTANT = new Str("PWR");

  @Override
  public SQL.Type getType() {
    return SQL.Type.STRING;
  }

  @Override
  public Str evalStr(final Line line) {
    return CONSTANT;
  }

  @Override
  public long evalLong(final Line line) {
    return 1;
  }

  @Override
  public double evalDouble(final Line line) {
    return 1d;
  }

  @Override
  public void getSource(final StringBuilder sb, final SourceGeneration generation) {
    sb.append(ValStr.NULL_STRING);
  }

  @Override
  public void visit(final ConverterVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Str castToString() {
    return CONSTANT;
  }

  @Override
  public long castToLong() {
    return 1;
  }

  @Override
  public double castToDouble() {
    return 1d;
  }

  @Override
  public Instant castToInstant(final boolean isDateTime) {
    // Instant.now() is read again on each call, so repeated casts can give different instants.
    return Instant.now();
  }

  @Override
  public boolean castToBoolean() {
    return true;
  }
}
