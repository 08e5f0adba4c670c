/*
 * Opens a small mixed Java, JavaScript and Python project in the running frame. It waits for the
 * frame's scan to fill the dependency graph, then checks which imports become third-party or JDK
 * core stones and which file depends on one of them.
 */
package agora.deps;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;
import agora.ui.grid.GridFieldPanel;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dependency stones from the imports, after the running program's scan. */
class DependencyScanTest {

    @Test
    void importsBecomeDependencyStones(@TempDir Path dir) throws Exception {
        // The imports the test expects to drop are the project's own packages, a static import of
        // its own class, a relative require, and the local Python package that report.py imports
        // through tools/shop.
        AgoraFrame frame = open(project(dir,
                "src/app/Main.java", "package com.acme.app;\nimport org.slf4j.Logger;\nimport org.slf4j.LoggerFactory;\n"
                        + "import org.junit.*;\nimport com.google.gson.Gson;\nimport java.util.List;\nimport com.acme.app.util.Helper;\nimport static com.acme.app.Util.run;\n"
                        + "class Main { static { System.loadLibrary(\"zstd\"); } }\n",
                "src/app/util/Helper.java", "package com.acme.app.util;\npublic class Helper {}\n",
                "web/app.js", "import _ from 'lodash';\nconst x = require('./local');\n",
                "tools/run.py", "import requests\nfrom numpy import array\n",
                "tools/shop/__init__.py", "", "tools/report.py", "from shop import cart\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            // The scan fills the graph after the frame opens, so the test polls until the graph
            // exists and holds something.
            waitFor(() -> grid.getDependencyGraph() != null && !grid.getDependencyGraph().getAllDependencies().isEmpty());
            Set<String> thirdParty = edt(() -> grid.getDependencyGraph().getThirdPartyDependencies().stream()
                    .map(ExternalDependency::getName).collect(Collectors.toSet()));
            // Names are expected at package level, so both slf4j imports fold into one stone, and
            // the library named in loadLibrary counts too.
            assertEquals(Set.of("org.slf4j", "org.junit", "com.google.gson", "lodash", "requests", "numpy", "zstd"), thirdParty);
            assertEquals(Set.of("java.util"), edt(() -> grid.getDependencyGraph().getJdkCoreDependencies().stream()
                    .map(ExternalDependency::getName).collect(Collectors.toSet())));
            // Two imports from one file still give a single dependent file.
            assertEquals(Set.of("src/app/Main.java"), edt(() -> grid.getDependencyGraph().getThirdPartyDependencies().stream()
                    .filter(d -> d.getName().equals("org.slf4j")).findFirst().orElseThrow().getDependentFiles()));
        } finally {
            close(frame);
        }
    }
}
