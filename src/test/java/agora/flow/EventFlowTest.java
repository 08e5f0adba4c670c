/*
 * Drives the event-flow features end to end: each test writes a small project, opens it in a real
 * frame and waits for the events view's index to reach an entry count. It then checks the entries,
 * traces, grid overlay or toolbar telemetry. The parser registry is one shared instance, so
 * grammars are installed once for the class, and any mode a test turns Off is turned back On.
 */
package agora.flow;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserMode;
import agora.anatomy.ParserRegistry;
import agora.main.AgoraFrame;
import agora.ui.flow.EventsFlowPanel;
import agora.ui.flow.FlowGridSidePanel;
import agora.ui.flow.FlowsToolbarButton;
import agora.ui.grid.GridFieldPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event flows, with the Java and JavaScript grammars in the parsers folder. */
class EventFlowTest {

    /**
     * Grammars are written first and then reloaded into the shared registry; the assert fails the
     * whole class early when the Java AST is not ready.
     */
    @BeforeAll
    static void installParsers() throws Exception {
        installTestParsers();
        ParserRegistry.getInstance().reloadFromDisk();
        assertTrue(ParserRegistry.getInstance().isAstReady(ParserLanguage.JAVA));
    }

    @AfterAll
    static void removeParsers() throws Exception {
        removeTestParsers();
    }

    /**
     * Main starts Panel, Panel extends Base, whose constructor calls Audit, and Panel's store
     * field is typed by the Store interface but holds a FileStore. build() registers a lambda
     * listener, a Swing Timer and an anonymous ActionListener, which with main make the four
     * entries the tests wait for.
     */
    private static Path javaProject(Path dir) throws Exception {
        return project(dir,
                "src/app/Main.java", "package app;\n\npublic class Main {\n    public static void main(String[] args) {\n"
                        + "        new Panel().build();\n    }\n}\n",
                "src/app/Panel.java", "package app;\n\nimport java.awt.event.ActionEvent;\nimport java.awt.event.ActionListener;\n"
                        + "import javax.swing.JButton;\nimport javax.swing.Timer;\n\n"
                        + "public class Panel extends Base {\n    private final Store store = new FileStore();\n\n"
                        + "    public Panel() {\n        super();\n    }\n\n"
                        + "    void build() {\n        JButton save = new JButton(\"Save\");\n"
                        + "        save.addActionListener(e -> store.save());\n"
                        + "        new Timer(500, e -> tick()).start();\n"
                        + "        JButton load = new JButton(\"Load\");\n"
                        + "        load.addActionListener(new ActionListener() {\n"
                        + "            public void actionPerformed(ActionEvent e) {\n                tick();\n            }\n        });\n"
                        + "    }\n\n    void tick() {\n        store.save();\n    }\n}\n",
                "src/app/Base.java", "package app;\n\npublic class Base {\n    private final Audit audit = new Audit();\n\n"
                        + "    public Base() {\n        audit.record();\n    }\n}\n",
                "src/app/Audit.java", "package app;\n\npublic class Audit {\n    public void record() {\n        System.out.println(\"audit\");\n    }\n}\n",
                "src/app/Store.java", "package app;\n\npublic interface Store {\n    void save();\n}\n",
                "src/app/FileStore.java", "package app;\n\npublic class FileStore implements Store {\n    @Override\n"
                        + "    public void save() {\n        write();\n    }\n\n    void write() {\n    }\n}\n");
    }

    @Test
    void javaEventsAreFoundAndTracedThroughSuperAndInterfaces(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(javaProject(dir));
        try {
            EventFlowIndex index = waitForIndex(frame, 4);
            // Sorting makes the check independent of discovery order; the Timer's event type
            // carries its 500 ms delay.
            assertEquals(List.of("STARTUP main(String[] args)", "TIMER_ASYNC Swing Timer (500ms)", "UI_EVENT ActionListener",
                    "UI_EVENT actionPerformed"), index.getEntries().stream()
                    .map(e -> e.getCategory() + " " + e.getEventType()).sorted().collect(Collectors.toList()));
            FlowTrace startup = index.trace(entry(index, "main(String[] args)"), 10, true);
            // The constructor call and build() both sit at hop 1 from main; super() reaches Base
            // at hop 2, and Base's audit call reaches Audit.record at hop 3.
            assertEquals(List.of("0 Main.main()", "1 Panel.Panel()", "1 Panel.build()", "2 Base.Base()", "3 Audit.record()"), steps(startup));
            FlowTrace save = index.trace(entry(index, "ActionListener"), 10, true);
            // The lambda is named by its line in Panel.java, 17. store.save() is a call on the
            // Store interface, so the trace steps into FileStore.save over an edge expected to be
            // POLYMORPHIC.
            assertEquals(List.of("0 Panel.lambda :17 → save()", "1 FileStore.save()", "2 FileStore.write()"), steps(save));
            assertEquals(FlowTrace.EdgeKind.POLYMORPHIC, save.getSteps().get(1).viaKind());
            FlowTrace anonymous = index.trace(entry(index, "actionPerformed"), 10, true);
            // An anonymous listener is titled by its enclosing class, the interface it implements
            // and its method.
            assertEquals("Panel.ActionListener.actionPerformed → tick()", anonymous.getSteps().get(0).shortTitle());

            // With the grammars switched Off, the view says so rather than asking for an install.
            ParserRegistry.getInstance().setMode(ParserLanguage.JAVASCRIPT, ParserMode.OFF);
            ParserRegistry.getInstance().setMode(ParserLanguage.JAVA, ParserMode.OFF);
            EventsFlowPanel events = find(frame.getContentPane(), EventsFlowPanel.class);
            // Each poll reads the index field afresh, and any exception from that read counts as
            // not ready yet.
            waitFor(() -> { try { return ((EventFlowIndex) part(events, "index")).getStatusMessage()
                    .equals("Java AST parser is currently toggled Off (enable AST in Parsers)"); } catch (Exception x) { return false; } });
            // Every test in the class shares the registry, so both grammars are switched back On
            // before the frame closes.
            ParserRegistry.getInstance().setMode(ParserLanguage.JAVASCRIPT, ParserMode.ON);
            ParserRegistry.getInstance().setMode(ParserLanguage.JAVA, ParserMode.ON);
        } finally {
            close(frame);
        }
    }

    @Test
    void routeMountsAreRoutesAndFieldTimersJoinTheConstructor(@TempDir Path dir) throws Exception {
        // Router and Route are not declared in this project; the get call with a path and an
        // anonymous handler is still expected to become a GET /items route.
        AgoraFrame frame = open(project(dir, "src/app/Server.java", "package app;\n\nimport javax.swing.Timer;\n\n"
                + "public class Server {\n    private final Timer clock = new Timer(1000, e -> tick());\n\n"
                + "    public Server() {\n        clock.start();\n    }\n\n"
                + "    public static void main(String[] args) {\n        new Server().mount();\n    }\n\n"
                + "    void mount() {\n        Router app = new Router();\n        app.get(\"/items\", new Route() {\n"
                + "            public Object respond(Object req) {\n                return null;\n            }\n        });\n    }\n\n"
                + "    void tick() {\n        System.out.println(\"tick\");\n    }\n}\n"));
        try {
            EventFlowIndex index = waitForIndex(frame, 3);
            assertEquals(EventCategory.ROUTE_IO, entry(index, "GET /items").getCategory());
            FlowTrace startup = index.trace(entry(index, "main(String[] args)"), 10, true);
            FlowTrace.FlowStep constructor = startup.getSteps().stream()
                    .filter(s -> s.shortTitle().equals("Server.Server()")).findFirst().orElseThrow();
            // The Timer is created in a field initializer, which runs as part of construction, so
            // it is expected as a milestone of the Server() step.
            assertEquals(List.of("creates Swing Timer (1000ms) [boundary]"), constructor.milestones());
        } finally {
            close(frame);
        }
    }

    @Test
    void showOnGridDrawsTheFlowWithItsSidePanel(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(javaProject(dir));
        GridFieldPanel grid = frame.getGridField();
        try {
            EventFlowIndex index = waitForIndex(frame, 4);
            // The Flows button switches to the events view, where the entry can then be selected.
            click(find(frame.getContentPane(), FlowsToolbarButton.class));
            EventsFlowPanel events = find(frame.getContentPane(), EventsFlowPanel.class);
            edt(() -> { events.selectAndPreviewEntryById(entry(index, "ActionListener").getId()); return null; });
            // The text is found as a label, and the click goes to the component that holds it.
            click(label(events, "Show on Grid").getParent());
            // The flow title joins the button's variable name, save, with the entry's event type.
            assertEquals("save · ActionListener", edt(() -> grid.getActiveFlowTrace().getEntry().getTitle()));
            assertTrue(edt(grid::isShowing));

            // A click on a step's title selects the step and leaves no hover behind on the grid.
            FlowGridSidePanel side = find(frame.getContentPane(), FlowGridSidePanel.class);
            JLabel title = label(side, "Panel.lambda :17");
            // True here and false in the hover check below separate a click from a plain hover.
            pointThroughWindow(title, true);
            assertEquals(0, (int) part(side, "selectedStepIndex"));
            // The grid's internal hover field is read directly to show that the click left it
            // empty.
            assertNull(part(grid, "hoveredFlowStep"));
        } finally {
            close(frame);
        }
    }

    @Test
    void javaScriptEventsJoinTheIndexAndTheBadgeFollows(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(javaProject(dir));
        try {
            waitForIndex(frame, 4);
            click(find(frame.getContentPane(), FlowsToolbarButton.class));
            // Before any JavaScript file exists, the telemetry names only the Java AST.
            assertTrue(telemetry(frame).endsWith("View: Event Flows (JAVA AST)"), telemetry(frame));

            project(dir, "web/app.js", "document.addEventListener('DOMContentLoaded', () => start());\n"
                    + "function start() {\n  document.getElementById('go').addEventListener('click', () => run());\n"
                    + "  setInterval(() => run(), 1000);\n}\nfunction run() {\n  console.log('run');\n}\n");
            // The new file is written into the same folder, and scanSynchronously makes the frame
            // pick it up at once.
            edt(() -> { frame.scanSynchronously(); return null; });
            // Seven entries: the four Java ones plus three from app.js, the DOMContentLoaded
            // listener, the click listener and the interval.
            EventFlowIndex index = waitForIndex(frame, 7);
            assertEquals(3, index.getEntries().stream().filter(e -> e.getFileRelativePath().endsWith("app.js")).count());
            // The badge is polled rather than read once, as it need not change at the same moment
            // as the index.
            waitFor(() -> telemetry(frame).endsWith("View: Event Flows (JAVA + JS AST)"));

            // A hovered category pill lights its label in the category's accent.
            EventsFlowPanel events = find(frame.getContentPane(), EventsFlowPanel.class);
            pointThroughWindow(label(events, "UI Events"), false);
            assertEquals(EventCategory.UI_EVENT.getAccentColor(), label(events, "UI Events").getForeground());
        } finally {
            close(frame);
        }
    }

    /**
     * Returns the first entry whose event type matches exactly; orElseThrow fails the test when
     * none does.
     */
    private static EventEntry entry(EventFlowIndex index, String eventType) {
        return index.getEntries().stream().filter(e -> e.getEventType().equals(eventType)).findFirst().orElseThrow();
    }

    /**
     * Renders each step as its hop number and short title, the form the trace assertions compare.
     */
    private static List<String> steps(FlowTrace trace) {
        return trace.getSteps().stream().map(s -> s.hop() + " " + s.shortTitle()).collect(Collectors.toList());
    }

    /**
     * Waits until the events view's index holds at least the given number of entries, so extra
     * entries still pass, then reads the field again. An exception while the field is unset counts
     * as not ready.
     */
    static EventFlowIndex waitForIndex(AgoraFrame frame, int entries) throws Exception {
        EventsFlowPanel events = find(frame.getContentPane(), EventsFlowPanel.class);
        waitFor(() -> { try { EventFlowIndex i = part(events, "index"); return i.getEntries().size() >= entries; } catch (Exception x) { return false; } });
        return part(events, "index");
    }
}
