// Build step (generate-sources): puts the AARs' classes on the class path, builds the resources, the merged
// manifest and the R classes with Debian's aapt, and copies the sources that are in the build to app-src.
// Run by exec-maven-plugin as: java build-tools/Prepare.java <basedir> <build dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class Prepare {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    static final String AAPT = "http://schemas.android.com/aapt";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static Path base, build, android, classes;
    static boolean includeAll;
    static final Map<String, String> macros = new HashMap<>();

    record Lib(String name, Path dir, String pkg) {
        Path res() { return dir.resolve("res"); }
        Path rtxt() { return dir.resolve("R.txt"); }
    }

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        build = Paths.get(args[1]).toAbsolutePath();
        android = build.resolve("android");
        classes = build.resolve("classes");
        includeAll = args.length > 2 && args[2].equals("true");
        Files.createDirectories(classes);
        List<Lib> libs = unpackAars();
        copySources();
        String stamp = resourceStamp(libs);
        Path stampFile = android.resolve("resources.stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(classes.resolve("com/mellavel/R.class"))) {
            System.out.println("[prepare] resources up to date");
            return;
        }
        rewriteLibraryResources(libs);
        mergeManifest(libs);
        mergeAssets(libs);
        runAapt(libs);
        writeRClasses(libs);
        Files.writeString(stampFile, stamp);
    }

    // ---------------------------------------------------------------- AARs

    static List<Lib> unpackAars() throws Exception {
        Path aarDir = build.resolve("aar");
        Path out = android.resolve("aars");
        Files.createDirectories(out);
        List<Lib> libs = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve(name);
            Path done = out.resolve(name + ".done");
            if (!Files.exists(done) || Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(aar)) < 0
                    || !Files.exists(classes.resolve(".aar-" + name))) {
                deleteTree(dir);
                Files.createDirectories(dir);
                try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            extractJar(new ZipInputStream(new NonClosing(zin)));
                        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
                                || n.equals("AndroidManifest.xml")) {
                            Path t = dir.resolve(n);
                            Files.createDirectories(t.getParent());
                            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                Files.writeString(classes.resolve(".aar-" + name), "");
                Files.writeString(done, "");
            }
            String pkg = "";
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) pkg = m.group(1);
            }
            libs.add(new Lib(name, dir, pkg));
        }
        return libs;
    }

    static void extractJar(ZipInputStream jar) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path t = classes.resolve(n);
            Files.createDirectories(t.getParent());
            Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static class NonClosing extends FilterInputStream {
        NonClosing(InputStream in) { super(in); }
        @Override public void close() { }
    }

    // ---------------------------------------------------------------- sources

    static void copySources() throws IOException {
        Path out = build.resolve("app-src");
        deleteTree(out);
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("build-tools/excluded-sources.txt");
        if (Files.exists(list) && !includeAll) {
            for (String l : Files.readAllLines(list)) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) excluded.add(l);
            }
        }
        Path src = base.resolve("src/main/java");
        int n = 0;
        for (Path p : walk(src)) {
            String rel = src.relativize(p).toString().replace('\\', '/');
            if (excluded.contains(rel) || !(rel.endsWith(".kt") || rel.endsWith(".java"))) continue;
            copy(p, out.resolve(rel));
            n++;
        }
        Path stubs = base.resolve("stubs");
        if (Files.isDirectory(stubs)) {
            for (Path p : walk(stubs)) {
                String rel = stubs.relativize(p).toString().replace('\\', '/');
                if (rel.startsWith("server/") || !(rel.endsWith(".kt") || rel.endsWith(".java"))) continue;
                copy(p, out.resolve("stubs").resolve(rel));
            }
        }
        System.out.println("[prepare] " + n + " source files in the build, " + excluded.size() + " left out");
    }

    // ---------------------------------------------------------------- resources

    static String resourceStamp(List<Lib> libs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String d : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build-tools/Prepare.java")) {
            Path p = base.resolve(d);
            if (!Files.exists(p)) continue;
            for (Path f : Files.isDirectory(p) ? walk(p) : List.of(p))
                sb.append(f).append(Files.size(f)).append(Files.getLastModifiedTime(f)).append('\n');
        }
        libs.forEach(l -> sb.append(l.name()).append('\n'));
        return Integer.toHexString(sb.toString().hashCode()) + ":" + sb.length();
    }

    static void rewriteLibraryResources(List<Lib> libs) throws Exception {
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
        for (Lib lib : libs) {
            if (!Files.isDirectory(lib.res())) continue;
            for (Path f : walk(lib.res())) {
                if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Path out = android.resolve("lib-res");
        deleteTree(out);
        for (Lib lib : libs) {
            if (!Files.isDirectory(lib.res())) continue;
            for (Path f : walk(lib.res())) {
                Path t = out.resolve(lib.name()).resolve(lib.res().relativize(f).toString());
                Files.createDirectories(t.getParent());
                if (!f.toString().endsWith(".xml")) {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                String x = rewriteXml(Files.readString(f), values);
                Files.writeString(t, x);
                if (!values && x.contains("aapt:attr")) extractInlineAttrs(t);
            }
        }
    }

    static String rewriteXml(String x, boolean values) {
        if (values) {
            x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            x = x.replaceAll("<macro\\s+name=\"[^\"]+\"\\s*>[^<]*</macro>", "");
            x = x.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            x = x.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            x = x.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
            x = x.replaceAll("<item\\s+name=\"android:lStar\"\\s*>[^<]*</item>", "");
        } else {
            x = x.replace("=\"@id/", "=\"@+id/");
        }
        x = x.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        x = x.replaceAll("@android:color/system_[a-z0-9_]+", "#808080");
        if (x.contains("@macro/")) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            x = sb.toString();
        }
        return x;
    }

    static void extractInlineAttrs(Path file) throws Exception {
        Document doc = parse(file);
        List<Element> found = new ArrayList<>();
        NodeList all = doc.getElementsByTagNameNS(AAPT, "attr");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            boolean nested = false;
            for (Node p = e.getParentNode(); p != null; p = p.getParentNode())
                if (p instanceof Element pe && AAPT.equals(pe.getNamespaceURI()) && "attr".equals(pe.getLocalName())) nested = true;
            if (!nested) found.add(e);
        }
        String stem = file.getFileName().toString().replaceAll("\\.xml$", "");
        int n = 0;
        for (Element e : found) {
            Element child = null;
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element ce) { child = ce; break; }
            Element parent = (Element) e.getParentNode();
            parent.removeChild(e);
            if (child == null) continue;
            String name = stem + "_aapt_" + (n++);
            Document sub = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            sub.appendChild(sub.importNode(child, true));
            Element root = sub.getDocumentElement();
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt", AAPT);
            Path subFile = file.resolveSibling(name + ".xml");
            write(sub, subFile);
            if (Files.readString(subFile).contains("aapt:attr")) extractInlineAttrs(subFile);
            String attr = e.getAttribute("name");
            if (attr.startsWith("android:")) parent.setAttributeNS(ANDROID, attr, "@drawable/" + name);
            else parent.setAttribute(attr, "@drawable/" + name);
        }
        write(doc, file);
    }

    static void mergeManifest(List<Lib> libs) throws Exception {
        Document app = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element manifest = app.getDocumentElement();
        Element application = firstChild(manifest, "application");
        for (Lib lib : libs) {
            Path f = lib.dir().resolve("AndroidManifest.xml");
            if (!Files.exists(f)) continue;
            String text = Files.readString(f).replace("${applicationId}", "com.mellavel");
            Document d = parseString(text);
            for (Element e : children(d.getDocumentElement())) {
                String tag = e.getTagName();
                if (tag.equals("uses-permission") || tag.equals("uses-permission-sdk-23") || tag.equals("permission")) {
                    if (findByName(manifest, tag, e.getAttributeNS(ANDROID, "name")) == null)
                        manifest.insertBefore(app.importNode(e, true), application);
                } else if (tag.equals("queries")) {
                    Element q = firstChild(manifest, "queries");
                    if (q == null) q = (Element) manifest.insertBefore(app.createElement("queries"), application);
                    for (Element c : children(e)) q.appendChild(app.importNode(c, true));
                } else if (tag.equals("application")) {
                    for (Element c : children(e)) {
                        String ct = c.getTagName();
                        if (ct.equals("uses-library")) continue;
                        Element existing = findByName(application, ct, c.getAttributeNS(ANDROID, "name"));
                        if (existing == null) {
                            application.appendChild(app.importNode(c, true));
                        } else {
                            for (Element md : children(c))
                                if (findByName(existing, md.getTagName(), md.getAttributeNS(ANDROID, "name")) == null)
                                    existing.appendChild(app.importNode(md, true));
                        }
                    }
                }
            }
        }
        dropTools(manifest);
        Files.createDirectories(android);
        write(app, android.resolve("AndroidManifest.xml"));
    }

    static void dropTools(Element e) {
        if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) {
            e.getParentNode().removeChild(e);
            return;
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
        }
        for (Element c : children(e)) dropTools(c);
    }

    static void mergeAssets(List<Lib> libs) throws IOException {
        Path out = android.resolve("assets");
        deleteTree(out);
        Files.createDirectories(out);
        List<Path> dirs = new ArrayList<>();
        dirs.add(base.resolve("src/main/assets"));
        for (Lib l : libs) dirs.add(l.dir().resolve("assets"));
        for (Path d : dirs) {
            if (!Files.isDirectory(d)) continue;
            for (Path f : walk(d)) {
                Path t = out.resolve(d.relativize(f).toString());
                if (!Files.exists(t)) copy(f, t);
            }
        }
    }

    static void runAapt(List<Lib> libs) throws Exception {
        Path gen = android.resolve("gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = android.resolve("symbols");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", android.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-A", android.resolve("assets").toString(), "-J", gen.toString(),
                "-F", android.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        List<Lib> sorted = new ArrayList<>(libs);
        sorted.sort(Comparator.comparingLong((Lib l) -> size(l.rtxt())).reversed());
        for (Lib l : sorted) {
            Path r = android.resolve("lib-res").resolve(l.name());
            if (Files.isDirectory(r) && walk(r).size() > 0) { cmd.add("-S"); cmd.add(r.toString()); }
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        String shown = output.lines().filter(l -> !l.contains("warning") && !l.isBlank())
                .collect(Collectors.joining("\n"));
        if (!shown.isEmpty()) System.out.println(shown);
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + ")");
    }

    static void writeRClasses(List<Lib> libs) throws Exception {
        Map<String, String> merged = new HashMap<>();
        for (String l : Files.readAllLines(android.resolve("symbols/R.txt"))) {
            String[] t = l.split(" ", 4);
            if (t.length == 4 && t[0].equals("int")) merged.put(t[1] + "/" + t[2], t[3]);
        }
        Path rsrc = android.resolve("r-src");
        deleteTree(rsrc);
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> s = Files.walk(android.resolve("gen"))) {
            sources.addAll(s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()));
        }
        Map<String, List<String>> byPkg = new LinkedHashMap<>();
        for (Lib lib : libs) {
            if (lib.pkg().isEmpty() || lib.pkg().equals("com.mellavel") || size(lib.rtxt()) == 0) continue;
            byPkg.computeIfAbsent(lib.pkg(), k -> new ArrayList<>()).addAll(Files.readAllLines(lib.rtxt()));
        }
        for (Map.Entry<String, List<String>> e : byPkg.entrySet()) {
            Path f = rsrc.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, libraryR(e.getKey(), e.getValue(), merged));
            sources.add(f);
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> opts = List.of("-d", classes.toString(), "-nowarn", "-source", "17", "-target", "17",
                "-encoding", "UTF-8");
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromPaths(sources)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
        System.out.println("[prepare] R classes: com.mellavel and " + byPkg.size() + " library packages");
    }

    static String libraryR(String pkg, List<String> lines, Map<String, String> merged) {
        Map<String, Map<String, String>> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        String current = null;
        List<String> currentIds = null;
        List<String[]> children = null;
        List<Runnable> flush = new ArrayList<>();
        Map<String, StringBuilder> styleables = new TreeMap<>();
        List<Object[]> groups = new ArrayList<>();
        for (String l : lines) {
            if (l.startsWith("int[] styleable ")) {
                String rest = l.substring("int[] styleable ".length());
                current = rest.substring(0, rest.indexOf(' '));
                String body = rest.substring(rest.indexOf('{') + 1, rest.lastIndexOf('}')).trim();
                currentIds = body.isEmpty() ? new ArrayList<>()
                        : Arrays.stream(body.split(",")).map(String::trim).collect(Collectors.toList());
                children = new ArrayList<>();
                groups.add(new Object[]{current, currentIds, children});
            } else if (l.startsWith("int styleable ")) {
                String[] t = l.split(" ");
                if (current != null && t[2].startsWith(current + "_")) children.add(new String[]{t[2], t[3]});
            } else {
                String[] t = l.split(" ", 4);
                if (t.length < 4 || !seen.add(t[1] + "/" + t[2])) continue;
                types.computeIfAbsent(t[1], k -> new TreeMap<>()).put(t[2], merged.getOrDefault(t[1] + "/" + t[2], t[3]));
            }
        }
        StringBuilder styl = new StringBuilder();
        Set<String> done = new HashSet<>();
        for (Object[] g : groups) {
            String name = (String) g[0];
            if (!done.add(name)) continue;
            @SuppressWarnings("unchecked") List<String> ids = (List<String>) g[1];
            @SuppressWarnings("unchecked") List<String[]> kids = (List<String[]>) g[2];
            List<Object[]> entries = new ArrayList<>();
            for (String[] k : kids) {
                int idx = Integer.parseInt(k[1]);
                String attr = k[0].substring(name.length() + 1);
                String id;
                if (attr.startsWith("android_")) id = idx < ids.size() ? ids.get(idx) : "0";
                else id = merged.getOrDefault("attr/" + attr, idx < ids.size() ? ids.get(idx) : "0");
                entries.add(new Object[]{k[0], Long.decode(id)});
            }
            entries.sort(Comparator.comparingLong(o -> (Long) o[1]));
            styl.append("    public static final int[] ").append(name).append(" = {");
            for (int i = 0; i < entries.size(); i++)
                styl.append(i == 0 ? "" : ",").append("0x").append(Long.toHexString((Long) entries.get(i)[1]));
            styl.append("};\n");
            for (int i = 0; i < entries.size(); i++)
                styl.append("    public static final int ").append(entries.get(i)[0]).append(" = ").append(i).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet())
                sb.append("    public static final int ").append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
            sb.append("  }\n");
        }
        if (styl.length() > 0) sb.append("  public static final class styleable {\n").append(styl).append("  }\n");
        return sb.append("}\n").toString();
    }

    // ---------------------------------------------------------------- helpers

    static List<Path> walk(Path dir) throws IOException {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static long size(Path p) {
        try { return Files.exists(p) ? Files.size(p) : 0; } catch (IOException e) { return 0; }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static Document parse(Path f) throws Exception { return parseString(Files.readString(f)); }

    static Document parseString(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    static void write(Document d, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        Files.writeString(f, w.toString());
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element ce) out.add(ce);
        return out;
    }

    static Element firstChild(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static Element findByName(Element parent, String tag, String name) {
        for (Element c : children(parent))
            if (c.getTagName().equals(tag) && c.getAttributeNS(ANDROID, "name").equals(name)) return c;
        return null;
    }
}
