package net.prisato.wkgmod.cosmetics;

import java.util.List;

/**
 * Ein Namens-Stil (NameTag) aus dem Katalog: Verlaufsfarben als Hex-Strings,
 * Animation ({@code none}, {@code wave}, …) und optionaler Glow.
 */
public class NameTagStyle {
    private final String id;
    private final String name;
    private final List<String> colors;
    private final String animation;
    private final String glow;

    public NameTagStyle(String id, String name, List<String> colors, String animation, String glow) {
        this.id = id;
        this.name = name;
        // A missing colour list counts as empty; the renderer then draws white.
        this.colors = colors != null ? List.copyOf(colors) : List.of();
        this.animation = animation;
        this.glow = glow;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getColors() {
        return colors;
    }

    public String getAnimation() {
        return animation;
    }
}
