/*
 * Three plan tiers, each carrying a lowercase string label.
 */
package co.mellevel.lib.model;

public enum PlanType {
  FREE("free"),
  VIP("vip"),
  EXT("ext");

  public String label;

  PlanType(String label) {
    this.label = label;
  }
}
