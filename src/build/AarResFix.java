import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Rewrites the res/ folders of unpacked AARs (in place, idempotent) so that Debian's aapt
 * (v1, Android 10) with the API 29 framework-res.apk accepts them. AARs made by AGP 7/8 use
 * things aapt v1 never knew:
 *   - {@code <id name="x"/>}                      becomes {@code <item type="id" name="x"/>}
 *   - {@code <dimen name="x">30%</dimen>}      becomes {@code <item name="x" type="dimen">30%</item>}
 *   - {@code <macro name="m">v</macro>}           is removed and every {@code @macro/m} replaced by v
 *   - an attr listed twice in one declare-styleable: the later one is removed
 *   - {@code <attr format="float" name="android:alpha"/>} in a declare-styleable loses its format
 *   - android:X attrs newer than API 29 (e.g. android:lStar):
 *       in a declare-styleable {@code <attr name="android:X"/>} becomes {@code <attr name="android_X"/>}
 *       (an app attr, so R.styleable.Foo_android_X still exists for the library code),
 *       {@code <item name="android:X">} in styles is removed, and the XML attribute
 *       android:lStar="..." becomes app:lStar (read by androidx.core's ColorStateListInflaterCompat);
 *       other unknown android:X="..." XML attributes are removed
 *   - "@id/x" in layouts etc. becomes "@+id/x" (aapt v1 rejects a forward reference to an id)
 *   - {@code @android:color/X} newer than API 29 (system_accent1_600, ...) becomes a grey of its tone.
 * Usage: java AarResFix.java AAPT FRAMEWORK_RES_APK AAR_DIR...   (each AAR_DIR holds unpacked AARs)
 */
public class AarResFix {
    /**
     * Union of all value formats; a renamed android_X attr that had no format gets this one, since
     * aapt v1 needs a format to declare a new attr.
     */
    static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";
    /**
     * The trailing blanks and one line break go with the macro, so removing it leaves no empty
     * line. The non-greedy body ends each macro at its own close tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Matches a self-closing attr or one with a body, such as enum or flag children.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?/>|<attr\\b[^>]*>.*?</attr>", Pattern.DOTALL);
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    /**
     * Takes the leading indentation and line end along, so a removed item leaves no blank line.
     */
    static final Pattern ANDROID_ITEM = Pattern.compile("[ \\t]*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("(\\s)android:([A-Za-z0-9_]+)(\\s*=\\s*\"[^\"]*\")");
    static final Pattern ANDROID_COLOR_REF = Pattern.compile("@android:color/([A-Za-z0-9_]+)");

    public static void main(String[] args) throws Exception {
        // Read first: every later decision asks this set, and an unreadable apk stops the run
        // before any file is touched.
        Set<String> framework = frameworkResources(args[0], args[1]);
        List<Path> xmls = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            Path dir = Paths.get(args[i]);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                // Only dir/<aar>/res/... files. Sorting fixes the order, so when two files define
                // the same macro name the later path always wins.
                s.filter(p -> p.toString().endsWith(".xml") && isUnder(p, dir, "res")).sorted().forEach(xmls::add);
            }
        }
        // Macros from every AAR are collected before any rewrite, so a reference can be inlined
        // from another AAR's macro.
        Map<String, String> macros = new HashMap<>();
        for (Path f : xmls) {
            if (!isValues(f)) continue;
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        int changed = 0;
        for (Path f : xmls) {
            String s = read(f);
            String orig = s;
            if (isValues(f)) {
                s = MACRO.matcher(s).replaceAll("");
                s = ID.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                s = DIMEN_FRACTION.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
                s = fixStyleables(s, framework);
                s = replace(ANDROID_ITEM, s, m -> framework.contains("attr/" + m.group(1)) ? m.group() : "");
            } else {
                s = replace(ANDROID_XML_ATTR, s, m -> {
                    if (framework.contains("attr/" + m.group(2))) return m.group();
                    return m.group(2).equals("lStar") ? m.group(1) + "app:lStar" + m.group(3) : "";
                });
                // aapt v1 rejects forward references to ids declared later in the same file
                s = s.replace("\"@id/", "\"@+id/");
                // The res-auto namespace is added only when missing, placed before the first
                // xmlns:android declaration.
                if (s.contains("app:lStar") && !s.contains("xmlns:app=")) {
                    s = s.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
                }
            }
            // Repeated because a macro value may itself hold @macro/ references. Ten passes bound
            // a cycle. An unknown name aborts the whole run.
            for (int guard = 0; guard < 10 && MACRO_REF.matcher(s).find(); guard++) {
                s = replace(MACRO_REF, s, m -> {
                    String v = macros.get(m.group(1));
                    if (v == null) throw new IllegalStateException(f + ": unknown macro " + m.group(1));
                    return v;
                });
            }
            s = replace(ANDROID_COLOR_REF, s, m -> framework.contains("color/" + m.group(1)) ? m.group() : tone(m.group(1)));
            // Only changed files are written, so a second run writes nothing and the count shows
            // real rewrites.
            if (!s.equals(orig)) {
                Files.write(f, s.getBytes(StandardCharsets.UTF_8));
                changed++;
            }
        }
        System.out.println("AarResFix: " + xmls.size() + " xml files, " + changed + " rewritten, " + macros.size() + " macros inlined");
    }

    static String fixStyleables(String s, Set<String> framework) {
        return replace(STYLEABLE, s, sm -> {
            // Per declare-styleable: the same attr in two styleables stays in both. Within one,
            // the first occurrence is kept.
            Set<String> seen = new HashSet<>();
            String body = replace(ATTR, sm.group(2), am -> {
                Matcher n = NAME.matcher(am.group());
                if (!n.find()) return am.group();
                String name = n.group(1);
                if (!seen.add(name)) return "";
                // substring(8) drops the 8-character "android:" prefix.
                if (name.startsWith("android:") && !framework.contains("attr/" + name.substring(8))) {
                    String a = am.group().replace("name=\"" + name + "\"", "name=\"android_" + name.substring(8) + "\"");
                    // aapt v1 needs a format to declare a new attr
                    return a.contains("format=") ? a : a.replaceFirst("<attr\\b", "<attr format=\"" + ANY_FORMAT + "\"");
                }
                if (name.startsWith("android:")) {
                    // a framework attr can only be referenced here, not (re)declared with a format
                    return am.group().replaceFirst("\\s+format=\"[^\"]*\"", "");
                }
                return am.group();
            });
            return sm.group(1) + body + sm.group(3);
        });
    }

    /** A grey as light as the tone number of a system colour (system_neutral1_900 dark, _10 light), so text stays readable. */
    static String tone(String name) {
        Matcher n = Pattern.compile("_(\\d+)$").matcher(name);
        // Example: _600 gives round(255 * 400 / 1000) = 102, #ff666666; _10 gives 252, #fffcfcfc.
        // Tones above 1000 clamp to black; no number gives 128.
        int v = n.find() ? Math.round(255f * (1000 - Math.min(1000, Integer.parseInt(n.group(1)))) / 1000) : 128;
        return String.format("#ff%02x%02x%02x", v, v, v);
    }

    interface Fn { String apply(Matcher m); }

    /**
     * quoteReplacement makes $ and \ in the returned text literal. Returning m.group() leaves a
     * match unchanged.
     */
    static String replace(Pattern p, String s, Fn fn) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    /** "attr/lStar"-style names of the resources in framework-res.apk, via `aapt dump resources`. */
    static Set<String> frameworkResources(String aapt, String apk) throws IOException, InterruptedException {
        // stderr is merged into the one stream read below, so aapt cannot block on a full error
        // pipe.
        Process p = new ProcessBuilder(aapt, "dump", "resources", apk).redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        // Package id 0x01 is the framework; the capture is "type/name".
        Pattern spec = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z]+/[A-Za-z0-9_.]+)");
        try (var r = p.inputReader()) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = spec.matcher(line);
                if (m.find()) names.add(m.group(1));
            }
        }
        // An empty set is treated as failure too, or every android: attr and color would count as
        // unknown and be rewritten.
        if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("cannot read " + apk + " with " + aapt);
        return names;
    }

    static boolean isValues(Path f) {
        // startsWith also covers qualified folders such as values-v21.
        return f.getParent().getFileName().toString().startsWith("values");
    }

    static boolean isUnder(Path f, Path root, String dirName) {
        Path rel = root.relativize(f);
        // rel is <aar>/res/...; e.g. "lib/res/values/values.xml" has name 1 = "res".
        return rel.getNameCount() >= 3 && rel.getName(1).toString().equals(dirName);
    }

    static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }
}
