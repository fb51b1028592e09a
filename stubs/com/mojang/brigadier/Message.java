// Stand-in for Brigadier's com.mojang.brigadier.Message (small working replacement): a text such as a tooltip.
package com.mojang.brigadier;

/**
 * Lacks Brigadier's getString().
 */
public interface Message {
}
