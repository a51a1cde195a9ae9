/*
 * Drives a visible GTLDebugger the way a user would: commands go through actionPerformed, files
 * are loaded from a temp folder, and modal dialogs are found among the open windows and answered
 * from the test thread. Most checks wait on polled conditions, since the VM runs and pauses on its
 * own thread and the views update after it. line() maps the VM's current function and instruction
 * pointer to a listing row through the debug info, so step and breakpoint tests can wait for a
 * given source line. Each test gets a fresh debugger whose home folder is the temp folder, and
 * stops and disposes it afterwards.
 */
package com.tordetix.gtl.debugger;

import com.tordetix.gtl.debugger.ui.JCodeView;
import com.tordetix.gtl.debugger.ui.JListEx;
import com.tordetix.gtl.debugger.ui.StackViewRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the debugger, driven through GTLDebugger's own commands; run under xvfb-run. */
public class GTLDebuggerTest {
    @TempDir
    File dir;

    GTLDebugger dbg;

    static final String HEAD = "VERSION 1;\nID 7;\nATTRIBUTE 256;\nNAME \"T\";\nDESCRIPTION \"t\";\n";

    /** Line i of the listing is line i (0-based) below. */
    static final String STEPS = HEAD + String.join("\n",
        "DATA { int g; int[] arr; }",             // 5
        "FUNCTION int twice(int v) {",            // 6
        "  int r;",
        "  r = v * 2;",                           // 8
        "  return r;",
        "}",
        "FUNCTION init() {",
        "  arr = new int[]{4, 5};",               // 12
        "  g = twice(21);",                       // 13
        "}",
        "FUNCTION cycle() {",
        "  g++;",                                 // 16
        "}", "");

    @BeforeEach
    void start() {
        // Points the home folder at the temp folder, so anything the debugger saves there stays
        // within the test and a later debugger in the same test can read it back.
        System.setProperty("user.home", dir.getPath());
        dbg = new GTLDebugger();
        dbg.setVisible(true);
    }

    @AfterEach
    void stop() {
        // Stop returns the VM to its initial state, as the Stop assertions below check, before the
        // window is disposed.
        cmd("Stop");
        dbg.dispose();
    }

    void cmd(String c) {
        // Same path as a menu or toolbar click: the command string alone selects the action.
        dbg.actionPerformed(new ActionEvent(dbg, ActionEvent.ACTION_PERFORMED, c));
    }

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
     * fails the test.
     */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * Depth-first search that checks each child before its descendants and returns the first
     * component of cls, or null when there is none.
     */
    static <T> T find(Container c, Class<T> cls) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k)) {
                return cls.cast(k);
            }
            T t = k instanceof Container ? find((Container) k, cls) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Waits for a shown window holding a cls, and returns that component. */
    static <T> T dialogWith(Class<T> cls) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Hidden windows are skipped, because getWindows also lists windows that were
                // closed but not disposed.
                T t = w.isShowing() ? find(w, cls) : null;
                if (t != null) {
                    found.add(t);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Answers the option pane a modal dialog shows (its input too, when not null). */
    static String answer(String input) throws Exception {
        JOptionPane p = dialogWith(JOptionPane.class);
        String msg = String.valueOf(p.getMessage());
        // Setting the value on the event thread closes the pane's dialog; the input is set first
        // so the code that reads it sees the answer.
        SwingUtilities.invokeAndWait(() -> {
            if (input != null) {
                p.setInputValue(input);
            }
            p.setValue(JOptionPane.OK_OPTION);
        });
        // Waiting for the dialog to hide keeps the next answer call from finding this same pane
        // again.
        waitFor(() -> !p.isShowing());
        return msg;
    }

    /** "Load" on its own thread, as the menu does; returns the chooser it shows. */
    JFileChooser chooser() throws Exception {
        // The chooser is modal, so running Load on the test thread would block until it closed; a
        // separate thread leaves the test free to drive it.
        new Thread(() -> cmd("Load")).start();
        return dialogWith(JFileChooser.class);
    }

    <T> T view(Class<T> cls) {
        return find(dbg.getContentPane(), cls);
    }

    /**
     * Several views are JLists, so the one wanted is picked by its cell renderer class; null when
     * none uses it.
     */
    JList listOf(Class<?> renderer) {
        List<JList> all = new ArrayList<>();
        collect(dbg.getContentPane(), all);
        for (JList l : all) {
            if (renderer.isInstance(l.getCellRenderer())) {
                return l;
            }
        }
        return null;
    }

    static void collect(Container c, List<JList> all) {
        for (Component k : c.getComponents()) {
            if (k instanceof JList) {
                all.add((JList) k);
            }
            if (k instanceof Container) {
                collect((Container) k, all);
            }
        }
    }

    static List<String> rows(JList l) {
        ListModel m = l.getModel();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            r.add(String.valueOf(m.getElementAt(i)));
        }
        return r;
    }

    String console() {
        return view(JTextArea.class).getText();
    }

    /** The listing line the VM stands on, mapped as the code view maps it. */
    int line() {
        int f = dbg.getVM().currentFunc;
        if (f < 0) {
            return -1;
        }
        int[] t = (int[]) dbg.getDebugInfo().lineNumTable[f];
        int eip = dbg.getVM().eip;
        // An instruction pointer past the table's end, as after the function's last instruction,
        // maps to the row after its last entry; e.g. a table {12, 13} with eip 2 gives 14.
        return eip >= t.length ? t[t.length - 1] + 1 : t[eip];
    }

    /** Waits for a pause, and gives the views a moment to update. */
    void waitBreak(BooleanSupplier at) throws Exception {
        // The extra 200 ms gives the views, which update after the pause, time to show it.
        waitFor(() -> dbg.getVMStatus() == GTLDebugger.DEBUG_BREAKED && at.getAsBoolean());
        Thread.sleep(200);
    }

    void waitBreak(int line) throws Exception {
        waitBreak(() -> line() == line);
    }

    /** Steps STEPS from the start into twice(), through lines 12 and 13. */
    void stepIntoTwice() throws Exception {
        cmd("Step");
        waitBreak(12);
        cmd("Step");
        waitBreak(13);
        cmd("Step");
        waitBreak(8);
    }

    void clickGutter(int row) {
        JCodeView v = view(JCodeView.class);
        Rectangle r = v.getCellBounds(row, row);
        // x = 1 lies in the gutter at the row's left edge and y at the row's middle; each click
        // toggles that row's breakpoint, as the tests check.
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_MASK,
                1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void opensEtfWithoutEtdAndGtlAndShowsCompileErrorsInADialog() throws Exception {
        dbg.onLoad(write("a.gtl", STEPS).getPath());
        assertEquals(STEPS.split("\n")[13], rows(view(JCodeView.class)).get(13));

        assertTrue(new File(dir, "a.etd").delete());
        dbg.onLoad(new File(dir, "a.etf").getPath());
        String listing = String.join("\n", rows(view(JCodeView.class)));
        assertTrue(listing.contains("NAME \"T\";") && listing.contains("FUNCTION func0()"), listing);

        write("bad.gtl", HEAD + "FUNCTION init() {\n  int x = 1\n}\n");
        JFileChooser fc = chooser();
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(new File(dir, "bad.gtl"));
            fc.approveSelection();
        });
        // Compile errors arrive as a modal message naming the file and the line.
        String msg = answer(null);
        assertTrue(msg.contains("bad.gtl") && msg.contains("Line 8"), msg);
    }

    @Test
    void runsInitThenCyclePaintPrintsDrawsAndTakesKeys() throws Exception {
        // A 16x8 picture whose right 8x8 half is green; the test expects frame 1 to be that half.
        BufferedImage pic = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics gr = pic.getGraphics();
        gr.setColor(Color.GREEN);
        gr.fillRect(8, 0, 8, 8);
        ImageIO.write(pic, "png", new File(dir, "pic.png"));
        dbg.onLoad(write("run.gtl", HEAD + String.join("\n",
            "DATA { int x; ImageSet img; }",
            "FUNCTION init() { x = 10; img = ImageSet_Create(\"pic.png\"); Print(\"started\"); }",
            "FUNCTION cycle() { if (KeyPressed(3)) { x = 50; } }",
            "FUNCTION paint() { ImageSet_DrawFrame(img, 1, x, 20); SetColor(0xff0000); FillRect(5, 100, 20, 10); }", "")).getPath());
        cmd("Run");
        waitFor(() -> console().equals("started\r\n"));
        SimulateShot shot = new SimulateShot();
        // Frame 1 drawn at x = 10, y = 20 covers x 10 to 17, so x = 14 must be green and x = 22
        // must not; the red rectangle covers x 5 to 24 and y 100 to 109.
        waitFor(() -> shot.green(10 + 4, 24) && !shot.green(10 + 12, 24));
        assertEquals(Color.RED.getRGB(), shot.rgb(10, 105));

        // Sent straight to the simulator's key listeners; cycle's KeyPressed(3) is expected to see
        // the right arrow and move the frame to x = 50.
        KeyEvent right = new KeyEvent(dbg.simulator, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : dbg.simulator.getKeyListeners()) {
            l.keyPressed(right);
        }
        try {
            waitFor(() -> shot.green(50 + 4, 24) && !shot.green(10 + 4, 24));
        } finally {
            // Released in finally so the key is not left held after a failed wait.
            for (KeyListener l : dbg.simulator.getKeyListeners()) {
                l.keyReleased(right);
            }
        }
    }

    /** What the simulator shows; buffer pixel (x, y) lies inside the 1-pixel border. */
    class SimulateShot {
        int rgb(int x, int y) {
            // Paints the simulator into an image of its own size on each call, so every check
            // reads the current frame; the +1 steps over the border.
            BufferedImage img = new BufferedImage(dbg.simulator.getWidth(), dbg.simulator.getHeight(), BufferedImage.TYPE_INT_RGB);
            dbg.simulator.paint(img.getGraphics());
            return img.getRGB(x + 1, y + 1);
        }

        boolean green(int x, int y) {
            return rgb(x, y) == Color.GREEN.getRGB();
        }
    }

    /**
     * The next time the Run button under c is enabled, runs click on another thread while the
     * thread that enabled it is still going on to its wait.
     */
    public static void clickWhenRunIsEnabled(Container c, Runnable click) {
        // Found by action command among the toolbar's buttons.
        JButton run = (JButton) Arrays.stream(find(c, JToolBar.class).getComponents())
            .filter(k -> k instanceof JButton && "Run".equals(((JButton) k).getActionCommand())).findFirst().get();
        boolean[] clicked = new boolean[1];
        // The listener runs on the thread that enabled the button; joining the click thread for up
        // to 500 ms holds that thread, so Run arrives before it goes on to its wait. clicked
        // limits this to the first enabling.
        run.addPropertyChangeListener("enabled", e -> {
            if (run.isEnabled() && !clicked[0]) {
                clicked[0] = true;
                Thread t = new Thread(click);
                t.start();
                try {
                    t.join(500);
                } catch (InterruptedException x) {
                }
            }
        });
    }

    @Test
    void runClickedAsSoonAsAStepEnablesItResumes() throws Exception {
        dbg.onLoad(write("r.gtl", STEPS).getPath());
        clickWhenRunIsEnabled(dbg.getContentPane(), () -> cmd("Run"));
        cmd("Step");
        // g is the first DATA variable, kept in staticHeap[0]; init leaves it at 42, so a larger
        // value means cycle ran, i.e. the early Run resumed the VM.
        waitFor(() -> dbg.getVM().staticHeap[0] > 42);
    }

    @Test
    void stepsNextStopsAndBreaksAtGutterBreakpoints() throws Exception {
        dbg.onLoad(write("s.gtl", STEPS).getPath());
        stepIntoTwice();

        clickGutter(16);
        assertTrue(dbg.isBreakPoint(16));
        cmd("Run");
        waitBreak(16);
        clickGutter(16);
        assertFalse(dbg.isBreakPoint(16));
        // With the breakpoint removed, Run keeps calling cycle; g passing g + 2 shows at least
        // three more cycles ran without a pause.
        int g = dbg.getVM().staticHeap[0];
        cmd("Run");
        waitFor(() -> dbg.getVM().staticHeap[0] > g + 2);

        cmd("Stop");
        assertEquals(GTLDebugger.DEBUG_INIT, dbg.getVMStatus());
        // Stop resets the VM, so the static heap is back to 0.
        assertEquals(0, dbg.getVM().staticHeap[0]);
        // The first Next pauses in function 0, the second at the first instruction of function 1.
        cmd("Next");
        waitBreak(() -> dbg.getVM().currentFunc == 0);
        cmd("Next");
        waitBreak(() -> dbg.getVM().currentFunc == 1);
        assertEquals(0, dbg.getVM().eip);

        // Stopped while paused in a time slice, the next Step starts over from init.
        cmd("Stop");
        assertEquals(GTLDebugger.DEBUG_INIT, dbg.getVMStatus());
        cmd("Step");
        waitBreak(12);
    }

    @Test
    void showsVariablesArraysAndTheStackAtAStop() throws Exception {
        dbg.onLoad(write("v.gtl", STEPS).getPath());
        stepIntoTwice();

        // g and arr are globals, v is twice's parameter holding 21 and r its local still 0; arr
        // shows its element type and length.
        JListEx vars = view(JListEx.class);
        List<String> shown = rows(vars);
        assertTrue(shown.containsAll(Arrays.asList("[g] g : 0", "[g] arr : int[2]", "[p] v : 21", "[l] r : 0")), shown.toString());
        Rectangle r = vars.getCellBounds(shown.indexOf("[g] arr : int[2]"), shown.indexOf("[g] arr : int[2]"));
        // A press with click count 2 on the arr row prints its elements to the console, one per
        // line.
        vars.dispatchEvent(new MouseEvent(vars, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK,
                5, r.y + 2, 2, false, MouseEvent.BUTTON1));
        assertTrue(console().contains("[0] = 4\r\n[1] = 5\r\n"), console());

        JList stack = listOf(StackViewRenderer.class);
        DebugVM vm = dbg.getVM();
        assertEquals(vm.stack.length, stack.getModel().getSize());
        // The stack view lists slots in reverse, so the row for esp is length - 1 - esp; e.g. a
        // stack of 100 with esp 3 gives row 96, which gets the 0x9999cc background while the row
        // after it does not.
        int top = vm.stack.length - 1 - vm.esp;
        Color mark = new Color(0x9999cc);
        assertEquals(mark, stack.getCellRenderer().getListCellRendererComponent(stack, "", top, false, false).getBackground());
        assertNotEquals(mark, stack.getCellRenderer().getListCellRendererComponent(stack, "", top + 1, false, false).getBackground());
    }

    @Test
    void queuesEventsListsThemAndHandlesThemInTurn() throws Exception {
        dbg.onLoad(write("e.gtl", HEAD + String.join("\n",
            "DATA { int n; }",
            "FUNCTION init() {",
            "  Message(\"hello\", 3); PlaySound(5); Vibra(); Flash();",
            "  Question(\"pick\", 3); GetInput(\"name?\", 0, 1);",
            "}",
            "FUNCTION cycle() {",
            "  n++;",
            "  if (n == 2) { Print(\"answer \" + GetLastAnswer()); Print(\"input \" + GetLastInput()); }",
            "}", "")).getPath());
        // Run executes init, which raises six events; the first shows a dialog while all six are
        // listed in the event view.
        cmd("Run");
        dialogWith(JOptionPane.class);
        List<String> queued = rows(listOf(com.tordetix.gtl.debugger.ui.EventViewRenderer.class));
        // Events are listed in the order raised, the message first.
        assertEquals(Arrays.asList("playsound 5", "vibra", "flash", "question pick 3", "input name? 0 true"), queued.subList(1, 6));
        assertTrue(queued.get(0).startsWith("message hello"), queued.get(0));
        // Each answer closes one dialog so the next event can show; the question takes 2 and the
        // input bob.
        assertEquals("hello", answer(null));
        assertTrue(answer(null).endsWith(" 5"));
        answer(null);
        answer(null);
        assertEquals("pick", answer("2"));
        assertEquals("name?", answer("bob"));
        // After all answers, cycle's second run prints the answer, expected as 1 for the choice 2,
        // and the input, and the event view is then empty.
        waitFor(() -> console().equals("answer 1\r\ninput bob\r\n"));
        assertEquals(0, rows(listOf(com.tordetix.gtl.debugger.ui.EventViewRenderer.class)).size());
    }

    @Test
    void clearsTheConsoleExitsAndReopensTheChooserInTheLastFolder() throws Exception {
        dbg.println("log");
        cmd("Clear");
        assertEquals("", console());

        File sub = new File(dir, "sub");
        sub.mkdir();
        // Loading from sub is what the next chooser is expected to remember.
        dbg.onLoad(write("sub/c.gtl", STEPS).getPath());
        cmd("Exit");
        assertFalse(dbg.isDisplayable());

        // A new debugger, not shown, whose chooser must open in sub.
        dbg = new GTLDebugger();
        JFileChooser fc = chooser();
        assertEquals(sub.getCanonicalFile(), fc.getCurrentDirectory().getCanonicalFile());
        SwingUtilities.invokeAndWait(fc::cancelSelection);
        waitFor(() -> !fc.isShowing());
        // Closing the window disposes the debugger just as Exit does.
        dbg.dispatchEvent(new WindowEvent(dbg, WindowEvent.WINDOW_CLOSING));
        assertFalse(dbg.isDisplayable());
    }
}
