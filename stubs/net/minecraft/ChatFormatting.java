// Stand-in for Minecraft's net.minecraft.ChatFormatting (plain; members the mod calls).
package net.minecraft;

/** Legacy colour and format codes; toString() gives the "§x" code so they can be put in strings. */
public enum ChatFormatting {
    BLACK('0', true), DARK_BLUE('1', true), DARK_GREEN('2', true), DARK_AQUA('3', true),
    DARK_RED('4', true), DARK_PURPLE('5', true), GOLD('6', true), GRAY('7', true),
    DARK_GRAY('8', true), BLUE('9', true), GREEN('a', true), AQUA('b', true),
    RED('c', true), LIGHT_PURPLE('d', true), YELLOW('e', true), WHITE('f', true),
    OBFUSCATED('k', false), BOLD('l', false), STRIKETHROUGH('m', false), UNDERLINE('n', false),
    ITALIC('o', false), RESET('r', false);

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    private final boolean colour;

    ChatFormatting(char code, boolean colour) {
        this.code = code;
        this.colour = colour;
    }

    public boolean isColor() { return colour; }

    @Override public String toString() { return "" + PREFIX_CODE + code; }
}
