package net.prisato.wkgmod.cosmetics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Setzt Tags und NameTags an Spielernamen in Chatzeilen vom Server und in der
 * Tab-Liste ({@code PlayerListHudMixin}). Der Text-Baum bleibt erhalten; nur die
 * Stellen mit einem Namen werden ersetzt.
 */
public final class ChatNameTagTransformer {

    private ChatNameTagTransformer() {
    }

    public static void register() {
        // Player chat cannot be changed in place: the line is cancelled and shown in its styled form.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            class_2561 styled = transformChat(message);
            class_310 mc = class_310.method_1551();
            if (styled == message || mc.field_1724 == null) return true;
            mc.field_1724.method_7353(styled, false);
            return false;
        });
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> transformChat(message));
    }

    /** Jeder bekannte Spielername in der Zeile bekommt Tag und NameTag; ohne Treffer das Original. */
    static class_2561 transformChat(class_2561 message) {
        Pattern names = namePattern(WkgCosmeticsManager.decoratedPlayers());
        return names == null ? message : replace(message, names, WkgCosmeticsManager::formatName);
    }

    /** Tab-Name eines Spielers mit Tag und NameTag; ohne Kosmetik das Original. */
    public static class_2561 transformTabName(class_2561 original, String playerName) {
        if (!WkgCosmeticsManager.decoratedPlayers().contains(playerName)) return original;
        return replace(original, namePattern(Set.of(playerName)), WkgCosmeticsManager::formatName);
    }

    /** Vom Server geschriebene Tags wie {@code [VIP] } werden zum Badge dieses Tags. */
    public static class_2561 applyTagStyles(class_2561 text) {
        Map<String, WkgCosmeticsManager.TagData> byName = new HashMap<>();
        for (WkgCosmeticsManager.TagData tag : WkgCosmeticsManager.getAllTags()) {
            if (tag.name != null && !tag.name.isBlank()) byName.put(tag.name.toLowerCase(Locale.ROOT), tag);
        }
        if (byName.isEmpty()) return text;
        Pattern tags = Pattern.compile("\\[(" + alternatives(byName.keySet()) + ")\\] ?",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return replace(text, tags, match -> WkgCosmeticsManager.renderTagBadge(
                byName.get(match.trim().substring(1, match.trim().length() - 1).toLowerCase(Locale.ROOT))));
    }

    /** Ganze Namen: kein Buchstabe, keine Ziffer und kein {@code _} direkt davor oder danach. */
    private static Pattern namePattern(Collection<String> names) {
        if (names.isEmpty()) return null;
        return Pattern.compile("(?<![A-Za-z0-9_])(?:" + alternatives(names) + ")(?![A-Za-z0-9_])");
    }

    /** Longest first, so "Alice2" wins over "Alice" at the same place. */
    private static String alternatives(Collection<String> values) {
        return values.stream().sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
    }

    /**
     * Ersetzt jeden Treffer im eigenen Text eines Knotens und seiner Geschwister.
     * Unveränderte Knoten bleiben dieselben Objekte, ein Text ohne Treffer wird unverändert zurückgegeben.
     */
    private static class_2561 replace(class_2561 text, Pattern pattern, Function<String, class_2561> replacement) {
        List<class_2561> siblings = new ArrayList<>();
        boolean changed = false;
        for (class_2561 sibling : text.method_10855()) {
            class_2561 replaced = replace(sibling, pattern, replacement);
            changed |= replaced != sibling;
            siblings.add(replaced);
        }
        String own = text.method_27662().getString();
        Matcher m = pattern.matcher(own);
        boolean found = m.find();
        if (!found && !changed) return text;

        class_5250 out;
        if (found) {
            // The node's own style stays on the container, so the plain parts keep it.
            out = class_2561.method_43473().method_10862(text.method_10866());
            int last = 0;
            do {
                if (m.start() > last) out.method_10852(class_2561.method_43470(own.substring(last, m.start())));
                out.method_10852(replacement.apply(m.group()));
                last = m.end();
            } while (m.find());
            if (last < own.length()) out.method_10852(class_2561.method_43470(own.substring(last)));
        } else {
            out = text.method_27662().method_10862(text.method_10866());
        }
        siblings.forEach(out::method_10852);
        return out;
    }
}
