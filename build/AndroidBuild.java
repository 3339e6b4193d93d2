/*
 * The Android part of the Maven build, run by exec-maven-plugin in generate-sources as
 * `java build/AndroidBuild.java <basedir> <target>`. Maven puts no AAR on a class path, so this
 * unpacks each AAR that maven-dependency-plugin copied (target/aar/main: compile scope,
 * target/aar/all: every scope) into target/classes, or target/test-classes when only the tests
 * need it, and writes one R class per library package from the AAR's R.txt. R.txt ids are 0x0
 * placeholders: each (type, name) gets one id with package byte 0x7e, shared by every library,
 * and styleable arrays are sorted with their indices remapped. Then Debian's aapt packs the app's
 * manifest, resources and assets into target/resources.ap_, which Robolectric finds through
 * com/android/tools/test_config.properties on the test class path.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

public class AndroidBuild {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Maps "type/name" to its assigned id; it outlives each R.txt, so a (type, name) that several
     * libraries declare gets the same id in all their R classes.
     */
    final Map<String, Integer> ids = new HashMap<>();
    /**
     * Each resource type's type byte, handed out as 1, 2, 3 in the order types are first met.
     */
    final Map<String, Integer> typeIndex = new HashMap<>();
    /**
     * How many ids each type has handed out so far, which is the entry number the next new name of
     * that type gets.
     */
    final Map<String, Integer> typeCount = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        // The stamp is written only after unpack returns, so a run that fails part way leaves no
        // stamp and the next build unpacks again, while a finished unpack is skipped on later
        // builds; aapt runs on every build either way.
        Path stamp = target.resolve("aar/unpacked");
        if (!Files.exists(stamp)) {
            new AndroidBuild().unpack(target);
            Files.writeString(stamp, "");
        }
        aapt(base, target);
    }

    void unpack(Path target) throws Exception {
        List<String> main;
        // Holds bare file names, which are matched against the file names of the AARs under
        // aar/all to choose the output folder.
        try (Stream<Path> files = Files.list(target.resolve("aar/main"))) {
            main = files.map(p -> p.getFileName().toString()).toList();
        }
        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aar/all"))) {
            // Sorting fixes the order in which R.txt files are read, and so the order in which
            // id() hands out numbers, across runs.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        // Keyed by package, then type, then field name, all sorted, so the generated sources come
        // out in a fixed order.
        Map<String, Map<String, Map<String, String>>> mainR = new TreeMap<>();
        Map<String, Map<String, Map<String, String>>> testR = new TreeMap<>();
        for (Path aar : aars) {
            boolean isMain = main.contains(aar.getFileName().toString());
            Path out = target.resolve(isMain ? "classes" : "test-classes");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                String rTxt = null;
                for (ZipEntry entry : zip.stream().toList()) {
                    String name = entry.getName();
                    // Later AARs overwrite class files of the same path that earlier ones wrote.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        extract(zip.getInputStream(entry).readAllBytes(), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // If the manifest has no package attribute, pkg stays null and the AAR
                        // adds classes but no R class.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, entry));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = read(zip, entry);
                    }
                }
                // Two AARs with the same package merge their fields into one map, and so into one
                // R class.
                if (pkg != null && rTxt != null) {
                    rEntries(rTxt, (isMain ? mainR : testR).computeIfAbsent(pkg, k -> new TreeMap<>()));
                }
            }
        }
        compileR(mainR, target.resolve("r/main"), target.resolve("classes"), target);
        compileR(testR, target.resolve("r/test"), target.resolve("test-classes"), target);
    }

    static String read(ZipFile zip, ZipEntry entry) throws IOException {
        return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void extract(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // Entries whose normalized path falls outside out are skipped.
                Path file = out.resolve(e.getName()).normalize();
                if (!file.startsWith(out)) continue;
                Files.createDirectories(file.getParent());
                // Files.copy reads only up to the end of the current entry, so the loop can go on
                // to the next one.
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Worked example: the first type met, say attr, gets t = 1, so its names get 0x7e010000,
     * 0x7e010001, and so on; a second type gets t = 2 and starts at 0x7e020000. The entry number n
     * stays inside the low 16 bits only while a type has at most 65536 names.
     */
    int id(String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> {
            int t = typeIndex.computeIfAbsent(type, x -> typeIndex.size() + 1);
            int n = typeCount.merge(type, 1, Integer::sum) - 1;
            return 0x7e000000 | (t << 16) | n;
        });
    }

    /** Adds one R.txt's fields, by type, as Java field declarations keyed by name. */
    void rEntries(String rTxt, Map<String, Map<String, String>> types) {
        // arrays keeps R.txt order; children maps each array to its child fields by their R.txt
        // index; styleable ints wait until every array is known.
        Map<String, int[]> arrays = new LinkedHashMap<>();
        Map<String, Map<Integer, String>> children = new HashMap<>();
        List<String[]> styleableInts = new ArrayList<>();
        for (String line : rTxt.split("\n")) {
            // The fields are type, class, name and value; the limit of 4 keeps an array's spaced
            // value whole, and lines with fewer fields, such as blank ones, are skipped.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            if (f[0].equals("int[]")) {
                // For "{ 0x010100d4, 0x7f040001 }" this leaves "0x010100d4,0x7f040001"; each value
                // drops its "0x" and is parsed unsigned, and "{ }" gives an empty array.
                String body = f[3].replaceAll("[{}\\s]", "");
                int[] values = body.isEmpty() ? new int[0] : Stream.of(body.split(","))
                        .mapToInt(v -> Integer.parseUnsignedInt(v.substring(2), 16)).toArray();
                arrays.put(f[2], values);
            } else if (f[1].equals("styleable")) {
                styleableInts.add(f);
            } else {
                // The R.txt value is ignored: each plain int gets its merged id, and a repeat of a
                // name in the same package keeps that id.
                types.computeIfAbsent(f[1], k -> new TreeMap<>())
                        .put(f[2], "public static final int " + f[2] + " = 0x" + Integer.toHexString(id(f[1], f[2])) + ";");
            }
        }
        for (String[] f : styleableInts) {
            // A child belongs to the longest array name that prefixes it.
            String owner = null;
            // With arrays Foo and Foo_Bar, the child Foo_Bar_baz goes to Foo_Bar, the longer
            // match; a child that no array prefixes gets no field.
            for (String array : arrays.keySet()) {
                if (f[2].startsWith(array + "_") && (owner == null || array.length() > owner.length())) owner = array;
            }
            if (owner != null) {
                children.computeIfAbsent(owner, k -> new TreeMap<>()).put(Integer.parseInt(f[3].trim()), f[2]);
            }
        }
        Map<String, String> styleable = types.computeIfAbsent("styleable", k -> new TreeMap<>());
        for (Map.Entry<String, int[]> a : arrays.entrySet()) {
            String array = a.getKey();
            int[] values = a.getValue().clone();
            Map<Integer, String> kids = children.getOrDefault(array, Map.of());
            String[] names = new String[values.length];
            for (Map.Entry<Integer, String> kid : kids.entrySet()) {
                int i = kid.getKey();
                // An index past the array's end is dropped, and its slot stays unnamed.
                if (i >= values.length) continue;
                String attr = kid.getValue().substring(array.length() + 1);
                names[i] = kid.getValue();
                // Values whose top byte is 0x01 are kept; any other value is replaced by the
                // merged id of the attr named after "Array_", so Foo_bar takes id("attr", "bar").
                if ((values[i] >>> 24) != 0x01) values[i] = id("attr", attr);
            }
            Integer[] order = new Integer[values.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // The indices are sorted, not the values, so each name stays with its value; for
            // example, values {0x7e010005, 0x010100d4} with names {Foo_a, Foo_b} give the order
            // [1, 0].
            java.util.Arrays.sort(order, (x, y) -> Integer.compareUnsigned(values[x], values[y]));
            StringBuilder decl = new StringBuilder("public static final int[] " + array + " = {");
            for (int i = 0; i < order.length; i++) {
                decl.append(i == 0 ? " 0x" : ", 0x").append(Integer.toHexString(values[order[i]]));
                if (names[order[i]] != null) {
                    // A child's field is its position after sorting: in that example Foo_b = 0 and
                    // Foo_a = 1.
                    styleable.put(names[order[i]], "public static final int " + names[order[i]] + " = " + i + ";");
                }
            }
            styleable.put(array, decl.append(" };").toString());
        }
    }

    static void compileR(Map<String, Map<String, Map<String, String>>> packages, Path src, Path out, Path target)
            throws IOException {
        // With no packages, no sources are written and javac does not run.
        if (packages.isEmpty()) return;
        // All R sources go to one javac run, which writes its classes straight into out.
        List<String> args = new ArrayList<>(List.of("-nowarn", "--release", "17", "-d", out.toString()));
        for (Map.Entry<String, Map<String, Map<String, String>>> p : packages.entrySet()) {
            StringBuilder java = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : p.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) java.append("    ").append(field).append('\n');
                java.append("  }\n");
            }
            Path file = src.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
            args.add(file.toString());
        }
        // Null streams leave javac on the standard streams, so its errors show in the build
        // output; a non-zero status stops the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the library R classes in " + src);
        }
    }

    static void aapt(Path base, Path target) throws Exception {
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(target);
        // Deleting first means the existence check below passes only for a file that this run's
        // aapt wrote.
        Files.deleteIfExists(apk);
        // -f lets aapt overwrite; -M, -S and -A give the manifest, resources and assets, and -I
        // lets resources refer to the framework's.
        Process aapt = new ProcessBuilder("aapt", "package", "-f",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "-I", FRAMEWORK,
                "-F", apk.toString()).inheritIO().start();
        if (aapt.waitFor() != 0 || !Files.exists(apk)) {
            throw new IllegalStateException("aapt did not write " + apk);
        }
        // Rewritten after every successful aapt run; the directory is created first because
        // test-classes may not exist yet in generate-sources.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=br.com.solrezo.app\n");
    }
}
