/*
 * One creative tab definition of groups.json: the label (a translation key) and the icon (an item
 * id, resolved by GroupSelector.iconStack).
 */
package com.lanvorio.decocraft.common.groups;

/** A creative tab's label and icon, as groups.json gives them. */
public record DecocraftGroup(String label, String icon) {
}
