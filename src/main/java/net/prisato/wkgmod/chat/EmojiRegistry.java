/*
 * Builds a fixed, static table of emojis and answers lookups over it. Each emoji has a private-use
 * glyph, a Unicode form, extra Unicode variants, colon shortcodes, a category and a display name.
 * The static block fills four indexes through reg: a list in registration order, a map by id, a
 * map from Unicode strings and a map from lowercased shortcodes. findFirstEmoji scans text against
 * both lookup maps for the earliest emoji, and convertAliasesToUnicode rewrites shortcodes into
 * each emoji's insert string. reg is private and called only from the static block, so all indexes
 * are filled once at class initialization and only read afterwards.
 */
package net.prisato.wkgmod.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Zentrale Emoji-Registry mit Unicode-Konvertierung.
 * Unterstützt sowohl Shortcode-Aliase (:smile:) als auch direkte Unicode-Emojis.
 */
public class EmojiRegistry {

    /** Emoji-Datensatz mit Unicode-Unterstützung */
    public static class Emoji {
        /**
         * Key in BY_ID; getById lowercases its argument, so only lowercase ids are reachable, and
         * every registered id is lowercase.
         */
        private final String id;
        private final String glyph;       // Primärer Glyph (Fallback)
        private final String unicode;     // Unicode-Emoji
        private final List<String> variants;  // Weitere Unicode-Varianten
        private final List<String> aliases;
        private final String category;
        private final String name;        // Anzeigename

        public Emoji(String id, String glyph, String unicode, List<String> variants, List<String> aliases, String category, String name) {
            this.id = id;
            this.glyph = glyph;
            this.unicode = unicode;
            // A null list becomes an immutable empty list, so variants() and aliases() never
            // return null.
            this.variants = variants != null ? variants : Collections.emptyList();
            this.aliases = aliases != null ? aliases : Collections.emptyList();
            this.category = category;
            this.name = name;
        }

        public String id() { return id; }
        public String glyph() { return glyph; }
        public String unicode() { return unicode; }
        public List<String> variants() { return variants; }
        public List<String> aliases() { return aliases; }
        public String category() { return category; }
        public String name() { return name; }

        /** Gibt den Emoji im richtigen Format zum Einfügen zurück (Unicode wenn verfügbar,
         *  sonst Shortcode, sonst Glyph) */
        public String getInsertString() {
            // Priorität: Unicode > Shortcode-Alias > Glyph
            if (unicode != null && !unicode.isBlank() && !unicode.equals(glyph)) {
                return unicode;
            }
            // Reached when unicode is null, blank or equal to glyph; for example creeper registers
            // the same string as glyph and unicode, so its insert string is its first alias
            // ":creeper:".
            if (aliases != null && !aliases.isEmpty()) {
                return aliases.get(0); // Erster Alias als Fallback
            }
            // None of the emojis registered below reach this line, since each has at least one
            // alias.
            return glyph;
        }
    }

    /** Ergebnis einer Emoji-Suche im Text */
    public static class EmojiMatch {
        /**
         * Index and length count UTF-16 chars of the searched text, so text.substring(index, index
         * + length) is the matched Unicode or shortcode; glyph is the emoji's private-use glyph,
         * not the matched text.
         */
        public final int index;
        public final int length;
        public final String glyph;
        public final Emoji emoji;

        public EmojiMatch(int index, int length, String glyph, Emoji emoji) {
            this.index = index;
            this.length = length;
            this.glyph = glyph;
            this.emoji = emoji;
        }
    }

    /**
     * These fields must be declared before the static block, because static initializers run in
     * textual order and reg would otherwise write into null collections.
     */
    private static final List<Emoji> ALL_EMOJIS = new ArrayList<>();
    private static final Map<String, Emoji> BY_ID = new LinkedHashMap<>();
    /**
     * When two emojis share a key, the later put replaces the value but the key keeps its first
     * insertion position, which fixes the scan order in findFirstEmoji.
     */
    private static final Map<String, Emoji> UNICODE_LOOKUP = new LinkedHashMap<>();
    /**
     * Keys are lowercased shortcodes including the colons; like UNICODE_LOOKUP, a repeated key
     * maps to the emoji registered last.
     */
    private static final Map<String, Emoji> ALIAS_LOOKUP = new LinkedHashMap<>();
    /**
     * Display order of categories; "Alle" is a selector for everything and no emoji carries it as
     * its own category.
     */
    private static final Set<String> CATEGORIES = new LinkedHashSet<>();

    private static List<String> list(String... items) {
        // Arrays.asList gives a fixed-size list, and list() with no arguments gives an empty one,
        // which satisfies reg's non-null requirement.
        return Arrays.asList(items);
    }

    /**
     * variants and aliases must be non-null here. The loops below iterate the arguments, not the
     * null-safe lists kept by Emoji.
     */
    private static void reg(String id, String glyph, String unicode, List<String> variants,
                            List<String> aliases, String category, String name) {
        Emoji emoji = new Emoji(id, glyph, unicode, variants, aliases, category, name);
        ALL_EMOJIS.add(emoji);
        // A repeated id would replace the map entry while ALL_EMOJIS kept both records.
        BY_ID.put(id, emoji);

        // Registriere Unicode -> Emoji (nur wenn er sich vom Glyph unterscheidet)
        if (unicode != null && !unicode.isBlank() && !unicode.equals(glyph)) {
            // A unicode equal to the glyph is not indexed, so creeper and press_f can be found in
            // text only by their shortcodes.
            UNICODE_LOOKUP.put(unicode, emoji);
        }
        // Auch Varianten registrieren
        for (String variant : variants) {
            if (variant != null && !variant.isBlank()) {
                UNICODE_LOOKUP.put(variant, emoji);
            }
        }

        // Registriere Shortcode-Aliase (kleingeschrieben)
        for (String alias : aliases) {
            if (alias != null && !alias.isBlank()) {
                // Stored lowercased so findFirstEmoji and replaceIgnoreCase can match against
                // lowercased text, e.g. ":SMILE:" finds ":smile:".
                ALIAS_LOOKUP.put(alias.toLowerCase(), emoji);
            }
        }
    }

    static {
        CATEGORIES.add("Alle");
        CATEGORIES.add("Smileys");
        CATEGORIES.add("Herzen");
        CATEGORIES.add("Faces");
        CATEGORIES.add("Gesten");
        CATEGORIES.add("Custom");

        // Glyphen liegen in der Private Use Area (PUA)

        reg("amogus", "\uE200", "\u0D9E", list(), list(":amogus:"), "Custom", "Amogus");
        reg("angry", "\uE201", "\uD83D\uDE20", list(), list(":angry:"), "Faces", "Wütend");
        reg("angry_devil", "\uE202", "\uD83D\uDC7F", list(), list(":angry_devil:", ":imp:"), "Faces", "Böser Teufel");
        reg("blue_heart", "\uE203", "\uD83D\uDC99", list(), list(":blue_heart:"), "Herzen", "Blaues Herz");
        // ":smile:" is registered again for smile below; that later put wins, so ":smile:"
        // resolves to smile, not blush.
        reg("blush", "\uE204", "\uD83D\uDE0A", list("\u263A\uFE0F", "\u263A"), list(":blush:", ":smile:"), "Smileys", "Erröten");
        reg("broken_red_heart", "\uE205", "\uD83D\uDC94", list(), list(":broken_heart:", ":broken_red_heart:"), "Herzen", "Gebrochenes Herz");
        reg("clown", "\uE206", "\uD83E\uDD21", list(), list(":clown:"), "Faces", "Clown");
        reg("cold", "\uE207", "\uD83E\uDD76", list(), list(":cold:", ":freeze:"), "Faces", "Frieren");
        reg("confounded", "\uE208", "\uD83D\uDE16", list(), list(":confounded:"), "Faces", "Verwirrt");
        // Glyph and unicode are the same string here, so getInsertString falls back to ":creeper:"
        // and UNICODE_LOOKUP gets no entry.
        reg("creeper", "\uE209", "\uE209", list(), list(":creeper:"), "Custom", "Creeper");
        reg("disappointed", "\uE20A", "\uD83D\uDE1E", list(), list(":disappointed:"), "Faces", "Enttäuscht");
        reg("disguised", "\uE20B", "\uD83E\uDD78", list(), list(":disguised:"), "Faces", "Verkleidet");
        reg("dislike", "\uE20C", "\uD83D\uDC4E", list(), list(":dislike:", ":-1:"), "Gesten", "Daumen runter");
        reg("dizzy", "\uE20D", "\uD83D\uDE35", list("\uD83D\uDE35\u200D\uD83D\uDCAB"), list(":dizzy:"), "Faces", "Schwindelig");
        reg("dog", "\uE20E", "\uD83D\uDC36", list("\uD83D\uDC15"), list(":dog:"), "Custom", "Hund");
        reg("drool", "\uE20F", "\uD83E\uDD24", list(), list(":drool:"), "Faces", "Sabbern");
        reg("expressionless", "\uE210", "\uD83D\uDE11", list(), list(":expressionless:"), "Faces", "Ausdruckslos");
        reg("face_with_raised_eyebrow", "\uE211", "\uD83E\uDD28", list(), list(":raised_eyebrow:", ":face_with_raised_eyebrow:"), "Faces", "Augenbraue hoch");
        reg("face_with_raised_eyebrow_2", "\uE212", "\uD83E\uDDD0", list(), list(":monocle:"), "Faces", "Monokel");
        reg("fearful", "\uE213", "\uD83D\uDE28", list(), list(":fearful:"), "Faces", "Ängstlich");
        reg("flushed", "\uE214", "\uD83D\uDE33", list(), list(":flushed:"), "Faces", "Beschämt");
        reg("green_heart", "\uE215", "\uD83D\uDC9A", list(), list(":green_heart:"), "Herzen", "Grünes Herz");
        reg("grin", "\uE216", "\uD83D\uDE01", list(), list(":grin:"), "Smileys", "Grinsen");
        reg("happy_devil", "\uE217", "\uD83D\uDE08", list(), list(":devil:", ":smiling_imp:"), "Faces", "Teufelchen");
        reg("heart_eyes", "\uE218", "\uD83D\uDE0D", list(), list(":heart_eyes:"), "Smileys", "Herzaugen");
        reg("hot", "\uE219", "\uD83E\uDD75", list(), list(":hot:"), "Faces", "Heiß");
        reg("joy", "\uE21A", "\uD83D\uDE02", list(), list(":joy:", ":laugh:"), "Smileys", "Freudentränen");
        reg("kissing", "\uE21B", "\uD83D\uDE17", list(), list(":kissing:"), "Smileys", "Kuss");
        reg("kissing_heart", "\uE21C", "\uD83D\uDE18", list(), list(":kissing_heart:"), "Smileys", "Kuss mit Herz");
        reg("kissing_smilimg_eyes", "\uE21D", "\uD83D\uDE19", list(), list(":kissing_smiling_eyes:"), "Smileys", "Kuss lächelnd");
        reg("liar", "\uE21E", "\uD83E\uDD25", list(), list(":liar:", ":lying:"), "Faces", "Pinocchio / Lügner");
        reg("like", "\uE21F", "\uD83D\uDC4D", list(), list(":like:", ":+1:"), "Gesten", "Daumen hoch");
        reg("lip_bite", "\uE220", "\uD83E\uDEE6", list(), list(":lip_bite:"), "Faces", "Lippenbeißen");
        reg("mask", "\uE221", "\uD83D\uDE37", list(), list(":mask:"), "Faces", "Maske");
        reg("money", "\uE222", "\uD83E\uDD11", list(), list(":money:", ":money_mouth:"), "Faces", "Geldmund");
        reg("nerd", "\uE223", "\uD83E\uDD13", list(), list(":nerd:"), "Faces", "Nerd");
        reg("neutral", "\uE224", "\uD83D\uDE10", list(), list(":neutral:"), "Faces", "Neutral");
        reg("no_mouth", "\uE225", "\uD83D\uDE36", list(), list(":no_mouth:"), "Faces", "Kein Mund");
        reg("orange_heart", "\uE226", "\uD83E\uDDE1", list(), list(":orange_heart:"), "Herzen", "Oranges Herz");
        reg("party", "\uE227", "\uD83E\uDD73", list(), list(":party:"), "Smileys", "Party");
        reg("pensive", "\uE228", "\uD83D\uDE14", list(), list(":pensive:"), "Faces", "Nachdenklich");
        reg("persevere", "\uE229", "\uD83D\uDE23", list(), list(":persevere:"), "Faces", "Verzweifelt");
        reg("pleading", "\uE22A", "\uD83E\uDD7A", list(), list(":pleading:"), "Faces", "Bettelnd");
        reg("press_f", "\uE22B", "\uE22B", list(), list(":f:", ":press_f:"), "Custom", "Press F");
        reg("purple_heart", "\uE22C", "\uD83D\uDC9C", list(), list(":purple_heart:"), "Herzen", "Lila Herz");
        reg("rage", "\uE22D", "\uD83D\uDE21", list(), list(":rage:"), "Faces", "Wutanfall");
        reg("red_heart", "\uE22E", "\u2764\uFE0F", list("\u2764"), list(":heart:", ":red_heart:"), "Herzen", "Rotes Herz");
        reg("relaxed", "\uE22F", "\uD83D\uDE0C", list(), list(":relaxed:"), "Smileys", "Entspannt");
        reg("rofl", "\uE230", "\uD83E\uDD23", list(), list(":rofl:"), "Smileys", "ROFL");
        reg("rolling_eyes", "\uE231", "\uD83D\uDE44", list(), list(":rolling_eyes:"), "Faces", "Augenrollen");
        reg("scream", "\uE232", "\uD83D\uDE31", list(), list(":scream:"), "Faces", "Schrei");
        reg("shocked", "\uE233", "\uD83D\uDE32", list(), list(":shocked:"), "Faces", "Geschockt");
        reg("shocked_2", "\uE234", "\uD83D\uDE2F", list("\uD83D\uDE2E"), list(":open_mouth:"), "Faces", "Offener Mund");
        reg("shushing", "\uE235", "\uD83E\uDD2B", list(), list(":shushing:", ":shh:"), "Faces", "Psst / Leise");
        reg("sick", "\uE236", "\uD83E\uDD12", list("\uD83E\uDD22"), list(":sick:"), "Faces", "Krank");
        reg("skull", "\uE237", "\uD83D\uDC80", list(), list(":skull:"), "Faces", "Totenkopf");
        reg("sleep", "\uE238", "\uD83D\uDE34", list(), list(":sleep:", ":sleeping:"), "Faces", "Schlafen");
        reg("slight_frown", "\uE239", "\uD83D\uDE41", list("\u2639\uFE0F", "\u2639"), list(":frown:", ":slight_frown:"), "Faces", "Traurig");
        reg("smile", "\uE23A", "\uD83D\uDE42", list(), list(":smile:", ":slight_smile:"), "Smileys", "Lächeln");
        reg("smirk", "\uE23B", "\uD83D\uDE0F", list(), list(":smirk:"), "Faces", "Schmunzeln");
        reg("sob", "\uE23C", "\uD83D\uDE2D", list(), list(":sob:", ":cry:"), "Smileys", "Weinen");
        reg("star", "\uE23D", "\u2B50", list("\uD83C\uDF1F", "\u2728"), list(":star:"), "Custom", "Stern");
        reg("stuck_out_tongue", "\uE23E", "\uD83D\uDE1B", list(), list(":stuck_out_tongue:"), "Smileys", "Zunge raus");
        reg("stuck_out_tongue_closed_eyes", "\uE23F", "\uD83D\uDE1D", list(), list(":stuck_out_tongue_closed_eyes:"), "Smileys", "Zunge zugekniffen");
        reg("sunglasses", "\uE240", "\uD83D\uDE0E", list(), list(":sunglasses:", ":cool:"), "Smileys", "Sonnenbrille");
        reg("symbols", "\uE241", "\uD83E\uDD2C", list(), list(":symbols:", ":cursing:"), "Faces", "Fluchen");
        reg("tired", "\uE242", "\uD83D\uDE2B", list("\uD83E\uDD71"), list(":tired:"), "Faces", "Müde");
        reg("unamused", "\uE243", "\uD83D\uDE12", list(), list(":unamused:"), "Faces", "Unbeeindruckt");
        reg("upside_down", "\uE244", "\uD83D\uDE43", list(), list(":upside_down:"), "Smileys", "Auf dem Kopf");
        reg("vormit", "\uE245", "\uD83E\uDD2E", list(), list(":vomit:"), "Faces", "Übergeben");
        reg("wozzy", "\uE246", "\uD83E\uDD74", list(), list(":woozy:"), "Faces", "Benommen / Woozy");
        reg("yellow_heart", "\uE247", "\uD83D\uDC9B", list(), list(":yellow_heart:"), "Herzen", "Gelbes Herz");
    }

    public static List<Emoji> getAll() {
        return Collections.unmodifiableList(ALL_EMOJIS);
    }

    public static List<Emoji> getByCategory(String category) {
        // Null or "Alle" in any case returns a read-only view of the whole list; any other value
        // gets a fresh mutable list, empty for an unknown category, and "herzen" yields the seven
        // heart entries.
        if (category == null || category.equalsIgnoreCase("Alle")) return Collections.unmodifiableList(ALL_EMOJIS);
        List<Emoji> list = new ArrayList<>();
        for (Emoji e : ALL_EMOJIS) {
            if (e.category().equalsIgnoreCase(category)) list.add(e);
        }
        return list;
    }

    public static Set<String> getCategories() {
        return Collections.unmodifiableSet(CATEGORIES);
    }

    public static Emoji getById(String id) {
        // Null and unknown ids both give null; "Smile" finds "smile" because of the lowercasing.
        return id != null ? BY_ID.get(id.toLowerCase()) : null;
    }

    /** Findet das erste Emoji in einem Text (Unicode oder Shortcode) */
    public static EmojiMatch findFirstEmoji(String text) {
        if (text == null || text.isEmpty()) return null;

        // -1 marks "no match yet"; bestLen breaks ties between candidates starting at the same
        // index.
        int bestIdx = -1;
        int bestLen = 0;
        Emoji bestEmoji = null;

        // Suche direkt nach allen registrierten Unicodes
        for (Map.Entry<String, Emoji> entry : UNICODE_LOOKUP.entrySet()) {
            String u = entry.getKey();
            // Only the first occurrence of each key matters, since the search wants the earliest
            // position overall.
            int idx = text.indexOf(u);
            if (idx != -1) {
                // The earliest start wins, and at the same start the longer key wins: red_heart's
                // two-char unicode beats its one-char variant at the same index. With equal start
                // and length, the entry seen first stays because the test is strictly greater.
                if (bestIdx == -1 || idx < bestIdx || (idx == bestIdx && u.length() > bestLen)) {
                    bestIdx = idx;
                    bestLen = u.length();
                    bestEmoji = entry.getValue();
                }
            }
        }

        // Suche nach Shortcode-Aliasen
        if (text.contains(":")) {
            // The char-by-char lowercasing keeps the text's length, so an index found here is
            // valid in the original text.
            String lower = lowerSameLength(text);
            for (Map.Entry<String, Emoji> entry : ALIAS_LOOKUP.entrySet()) {
                String alias = entry.getKey();
                int idx = lower.indexOf(alias);
                if (idx != -1) {
                    // An alias starting where a Unicode match starts replaces it only when the
                    // alias is longer.
                    if (bestIdx == -1 || idx < bestIdx || (idx == bestIdx && alias.length() > bestLen)) {
                        bestIdx = idx;
                        bestLen = alias.length();
                        bestEmoji = entry.getValue();
                    }
                }
            }
        }

        if (bestIdx != -1 && bestEmoji != null) {
            // Example: "Hi :SMILE:" lowercases to "hi :smile:", the alias matches at index 3 with
            // length 7, and the match carries the smile emoji and its glyph.
            return new EmojiMatch(bestIdx, bestLen, bestEmoji.glyph(), bestEmoji);
        }
        return null;
    }

    /** Prüft ob ein Text ein Emoji enthält */
    public static boolean hasEmoji(String text) {
        if (text == null || text.isEmpty()) return false;
        // Delegates to the full scan over both maps; the checks above only skip that scan for null
        // or empty text.
        return findFirstEmoji(text) != null;
    }

    /** Ersetzt alle :alias: Shortcodes im Text durch den Einfüge-String ihres Emojis */
    public static String convertAliasesToUnicode(String text) {
        // Without a colon no shortcode can be present, so the text is returned as is, null
        // included.
        if (text == null || text.isEmpty() || !text.contains(":")) return text;

        String result = text;
        // Durchsuche alle Aliase und ersetze sie
        for (Map.Entry<String, Emoji> entry : ALIAS_LOOKUP.entrySet()) {
            String alias = entry.getKey();
            // Cheap gate only; the actual matching in replaceIgnoreCase uses the length-preserving
            // lowercase copy.
            if (result.toLowerCase().contains(alias)) {
                Emoji emoji = entry.getValue();
                String replacement = emoji.getInsertString();
                // Case-insensitive replace
                result = replaceIgnoreCase(result, alias, replacement);
            }
        }
        return result;
    }

    /** Helper für case-insensitive Replace */
    private static String replaceIgnoreCase(String source, String target, String replacement) {
        // An empty target would match at lastIndex on every pass without advancing, so the source
        // is returned unchanged instead.
        if (source == null || target == null || target.isEmpty()) {
            return source;
        }

        StringBuilder sb = new StringBuilder();
        int lastIndex = 0;
        String lowerSource = lowerSameLength(source);
        String lowerTarget = target.toLowerCase();

        // Indices found in the lowercased copy are used to slice source, so the copy is lowercased
        // char by char and keeps every character's position.
        int index = lowerSource.indexOf(lowerTarget, lastIndex);
        while (index != -1) {
            // Copies the original-case text between matches; only the matched spans are replaced.
            sb.append(source, lastIndex, index);
            sb.append(replacement);
            // Resuming after the match keeps matches from overlapping. Example: source "A :Heart:
            // b" with target ":heart:" matches at 2, appends "A " and the replacement, continues
            // at 9 and finds nothing more.
            lastIndex = index + target.length();
            index = lowerSource.indexOf(lowerTarget, lastIndex);
        }
        // Appends the rest after the last match, or the whole source when nothing matched.
        sb.append(source.substring(lastIndex));
        return sb.toString();
    }

    /** Lowercase char by char: unlike toLowerCase (e.g. for 'İ'), every index stays that of the text. */
    private static String lowerSameLength(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
