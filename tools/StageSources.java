// Copies the sources the build compiles: java tools/StageSources.java SRC OUT [GLOBS]
// SRC's files go to OUT except those matching one of the comma-separated globs in GLOBS
// (relative to SRC, e.g. com/evremex/**): the pom's build.excludes, files that do not compile yet.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class StageSources {
    public static void main(String[] a) throws IOException {
        Path src = Paths.get(a[0]), out = Paths.get(a[1]);
        List<PathMatcher> excludes = new ArrayList<>();
        if (a.length > 2) for (String g : a[2].split(",")) if (!g.isBlank()) excludes.add(FileSystems.getDefault().getPathMatcher("glob:" + g.trim()));
        if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
        int copied = 0, left = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = src.relativize(p);
                if (excludes.stream().anyMatch(m -> m.matches(rel))) { left++; continue; }
                Files.createDirectories(out.resolve(rel).getParent());
                Files.copy(p, out.resolve(rel));
                copied++;
            }
        }
        System.out.println("[stage-sources] " + copied + " files staged, " + left + " excluded");
    }
}
