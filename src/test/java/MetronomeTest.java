/*
 * Drives a Metronome through its own Swing controls and checks the bar it builds, the notes that
 * reach its MIDI channels, the channel controllers and the painted face. setUp collects the tempo
 * slider, the four combo boxes and the Start toggle. Helpers read private fields by reflection,
 * pick combo entries by their text, and swap channels 0, 1 and 9 for proxies that log every noteOn
 * into the shared notes list. Assertions read the static Metronome.taskList, taskNumber,
 * barDuration and indexTask, so each one sees the bar built by the last control change. tearDown
 * stops the player after every test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test for each thing the metronome does, through its own controls, then the rules they rest on.
 * Needs a sound output line for the JDK's synthesizer (stubs/sound-card).
 */
public class MetronomeTest {
    private Metronome metronome;
    private JSlider tempo;
    private JToggleButton start;
    private final List<JComboBox> choosers = new ArrayList<>();	// bpb Main, bpb 2nd, sound Main, sound 2nd
    // Each noteOn that reaches a channel: channel, note, velocity, time in ms
    private final List<long[]> notes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        metronome = new Metronome();
        // Components are scanned in container order, so the chooser indexes 0 to 3 used by choose
        // depend on the order the boxes were added.
        for (Component c : metronome.getComponents()) {
            if (c instanceof JSlider) tempo = (JSlider)c;
            if (c instanceof JComboBox) choosers.add((JComboBox)c);
        }
        // The toggle is found by its label, so it must read Start when the test begins.
        start = component(JToggleButton.class, "Start");
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never pressed Start.
        metronome.stop();
    }

    private Object field(String name) throws Exception {
        // getDeclaredField fails with NoSuchFieldException if the field is renamed, and
        // setAccessible lets the test read it even when it is not public.
        Field f = Metronome.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(metronome);
    }

    /**
     * A null text matches the first component of the type. Any other text is compared with a
     * label's or a button's text; other component types would be cast to AbstractButton, so give
     * text only for labels and buttons.
     */
    private <T extends Component> T component(Class<T> type, String text) {
        for (Component c : metronome.getComponents()) {
            if (type.isInstance(c) && (text == null
                    || text.equals(c instanceof JLabel ? ((JLabel)c).getText() : ((AbstractButton)c).getText())))
                return type.cast(c);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private void choose(int chooser, String name) {
        JComboBox box = choosers.get(chooser);
        // Entries are matched by toString and the first match wins.
        for (int i = 0; i < box.getItemCount(); i++) {
            if (box.getItemAt(i).toString().equals(name)) {
                box.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no choice " + name);
    }

    /** Offers a synthesizer that cannot open, while the system property names this provider. */
    public static class NoSynthesizer extends MidiDeviceProvider {
        /**
         * Lists a device only while the property names this class, so other tests never see it.
         * MidiDevice.Info has a protected constructor, hence the anonymous subclass.
         */
        public MidiDevice.Info[] getDeviceInfo() {
            return NoSynthesizer.class.getName().equals(System.getProperty("javax.sound.midi.Synthesizer"))
                    ? new MidiDevice.Info[] {new MidiDevice.Info("None", "", "", "") { }} : new MidiDevice.Info[0];
        }

        public MidiDevice getDevice(MidiDevice.Info info) {
            // Every call on the proxy throws. open declares MidiUnavailableException, so from
            // there it reaches the caller unwrapped.
            return (MidiDevice)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Synthesizer.class},
                    (proxy, method, args) -> { throw new MidiUnavailableException("no sound output"); });
        }
    }

    private MidiChannel channel(int index) throws Exception {
        // After recordNotes this returns the recording proxy, not the real channel.
        return ((MidiChannel[])field("allChannels"))[index];
    }

    // Puts a recorder around the real channels 0, 1 and 9, and chooses the sounds again to use it.
    private void recordNotes() throws Exception {
        MidiChannel[] all = (MidiChannel[])field("allChannels");
        for (int c : new int[] {0, 1, 9}) {
            MidiChannel real = all[c];
            // Replaces the element in place, so Metronome and channel() both see the proxy. Every
            // call, noteOn included, is forwarded to the real channel, so sound and controller
            // values stay real.
            all[c] = (MidiChannel)Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MidiChannel.class}, (proxy, method, args) -> {
                if (method.getName().equals("noteOn"))
                    notes.add(new long[] {c, (Integer)args[0], (Integer)args[1], System.currentTimeMillis()});
                return method.invoke(real, args);
            });
        }
        // Selecting the current index again leaves the model unchanged, but JComboBox still fires
        // an action event, which makes the sound choice run again.
        choosers.get(2).setSelectedIndex(choosers.get(2).getSelectedIndex());
        choosers.get(3).setSelectedIndex(choosers.get(3).getSelectedIndex());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 300 times, about 3 s. The final check lets a condition that
        // turned true at the last moment pass and makes a timeout fail.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static double[] times() {
        // Only the first taskNumber entries belong to the current bar.
        double[] times = new double[Metronome.taskNumber];
        for (int i = 0; i < times.length; i++)
            times[i] = Metronome.taskList[i].timeInBar;
        return times;
    }

    @Test
    public void startShowsTheControlsAndPreparesTheFirstBar() throws Exception {
        // Fails through component's AssertionError if no Display was added.
        component(Display.class, null);
        assertEquals(40, tempo.getMinimum());
        assertEquals(240, tempo.getMaximum());
        assertEquals("80", component(JLabel.class, "80").getText());
        component(JCheckBox.class, "Reverb");
        component(JCheckBox.class, "Mute");
        component(JCheckBox.class, "Stereo");
        assertEquals("Start", start.getText());
        assertEquals(4, choosers.size());
        assertSame(channel(9), field("channelMain"));
        assertSame(channel(1), field("channel2nd"));
        assertEquals(1, Metronome.taskNumber);
        // One beat at 80 BPM: 60000 / 80 = 750 ms.
        assertEquals(750.0, Metronome.barDuration, 0);
        assertEquals(75, Metronome.taskList[0].note);
        assertEquals(127, Metronome.taskList[0].velocity);
        // A synthesizer that cannot be opened stops the start with that cause.
        System.setProperty("javax.sound.midi.Synthesizer", NoSynthesizer.class.getName());
        try {
            new Metronome();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof MidiUnavailableException);
        } finally {
            System.clearProperty("javax.sound.midi.Synthesizer");
        }
    }

    @Test
    public void startPlaysAccentedClicksUntilStop() throws Exception {
        recordNotes();
        tempo.setValue(240);
        choose(0, "3 x 2");
        start.doClick();
        assertEquals("Stop", start.getText());
        // The seventh note is expected to open the next bar, so it is accented again at 127.
        waitFor(() -> notes.size() >= 7);
        for (int i = 0; i < 7; i++) {
            assertEquals(9, notes.get(i)[0]);
            assertEquals(75, notes.get(i)[1]);
            assertEquals(new int[] {127, 30, 80, 30, 80, 30, 127}[i], notes.get(i)[2]);
        }
        start.doClick();
        assertEquals("Start", start.getText());
        // The first sleep lets a click already under way land. After that no note may arrive for
        // 400 ms.
        Thread.sleep(200);
        int played = notes.size();
        Thread.sleep(400);
        assertEquals(played, notes.size());
    }

    @Test
    public void tempoRebuildsTheBarWhenTheSliderSettles() throws Exception {
        recordNotes();
        JLabel bpm = component(JLabel.class, "80");
        start.doClick();
        tempo.setValueIsAdjusting(true);
        tempo.setValue(120);
        assertEquals("120", bpm.getText());
        // While the slider is adjusting, only the label follows it and the bar keeps its old
        // length.
        assertEquals(750.0, Metronome.barDuration, 0);
        tempo.setValueIsAdjusting(false);
        // Releasing rebuilds the bar: 60000 / 120 = 500 ms.
        assertEquals(500.0, Metronome.barDuration, 0);
        notes.clear();
        waitFor(() -> notes.size() >= 3);
        long gap = notes.get(2)[3] - notes.get(1)[3];
        // The expected 500 ms gap is allowed 50 ms early or 60 ms late for timer jitter.
        assertTrue("gap " + gap, gap > 450 && gap < 560);
    }

    @Test
    public void beatsPerBarMainFollowsTheMask() {
        choose(0, "2 (swing)");
        // At 80 BPM each 750 ms beat is swung into 500 + 250, giving two beats and a 1500 ms bar.
        assertArrayEquals(new double[] {0, 500, 750, 1250}, times(), 0);
        assertEquals(2, Metronome.taskList[1].mainFlag);
        assertEquals(30, Metronome.taskList[1].velocity);
        assertEquals(80, Metronome.taskList[2].velocity);
        assertEquals(1500.0, Metronome.barDuration, 0);
        choose(0, "1 (dotted)");
        // 561 is three quarters of 748.
        assertArrayEquals(new double[] {0, 561}, times(), 0);
        assertEquals(748.0, Metronome.barDuration, 0);
    }

    @Test
    public void beatsPerBar2ndIsLaidOverTheBarAndMergedWithMain() throws Exception {
        // 61 BPM: Main beats at 0 and 983 ms, 14 2nd clicks every 140.43 ms, the 8th at 982.99
        tempo.setValue(61);
        choose(0, "2");
        choose(1, "14");
        // 14 2nd clicks plus 2 Main beats give 14, not 16, because both Main beats fall on 2nd
        // clicks 0 and 7 and are merged into them.
        assertEquals(14, Metronome.taskNumber);
        for (int i = 1; i < 14; i++)
            assertTrue(Metronome.taskList[i].timeInBar > Metronome.taskList[i - 1].timeInBar);
        // A merged task packs both values as 4096 * Main + 2nd: note 4096 * 75 + 68 = 307268,
        // velocity 4096 * 127 + 127.
        assertEquals(4096 * 75 + 68, Metronome.taskList[0].note);
        assertEquals(4096 * 127 + 127, Metronome.taskList[0].velocity);
        assertEquals(4096 * 75 + 68, Metronome.taskList[7].note);
        assertEquals(4096 * 80 + 80, Metronome.taskList[7].velocity);
        // 5 marks Main and 2nd together, 4 a 2nd click alone (see Display's colours).
        assertEquals(5, Metronome.taskList[7].mainFlag);
        assertEquals(4, Metronome.taskList[1].mainFlag);
        assertEquals(80, Metronome.taskList[1].velocity);

        recordNotes();
        start.doClick();
        waitFor(() -> notes.size() >= 3);
        // A merged click is sent Main first on channel 9, then 2nd on channel 1.
        assertArrayEquals(new long[] {9, 75, 127}, Arrays.copyOf(notes.get(0), 3));
        assertArrayEquals(new long[] {1, 68, 127}, Arrays.copyOf(notes.get(1), 3));
        assertArrayEquals(new long[] {1, 68, 80}, Arrays.copyOf(notes.get(2), 3));
        start.doClick();

        choose(1, "0");
        // With no 2nd clicks only the two Main beats remain, with plain notes.
        assertEquals(2, Metronome.taskNumber);
        assertEquals(75, Metronome.taskList[1].note);
    }

    @Test
    public void clickSoundMainChoosesChannelAndProgram() throws Exception {
        choose(2, "SetB: Low Agogo");
        // SetB sounds go to channel 0 with a program change. SetA sounds use General MIDI
        // percussion channel 9 with the note choosing the sound.
        assertSame(channel(0), field("channelMain"));
        assertEquals(113, channel(0).getProgram());
        assertEquals(72, Metronome.taskList[0].note);
        choose(2, "SetA: Cow Bell");
        assertSame(channel(9), field("channelMain"));
        assertEquals(56, Metronome.taskList[0].note);
    }

    @Test
    public void clickSound2ndChoosesProgramOnChannel1() throws Exception {
        choose(1, "2");
        choose(3, "SetB: Mid Tom 2");
        assertSame(channel(1), field("channel2nd"));
        assertEquals(117, channel(1).getProgram());
        // Task 1 is the first 2nd click after the merged task 0, so it carries the 2nd note alone.
        assertEquals(55, Metronome.taskList[1].note);
    }

    @Test
    public void muteSendsNoNoteWhileTheBeatGoesOn() throws Exception {
        recordNotes();
        tempo.setValue(240);
        choose(0, "4");
        component(JCheckBox.class, "Mute").doClick();
        start.doClick();
        // An indexTask of 2 or more shows the beat moved on while no noteOn was sent.
        waitFor(() -> Metronome.indexTask >= 2);
        assertEquals(0, notes.size());
        // Unmuting while running brings notes back without a restart.
        component(JCheckBox.class, "Mute").doClick();
        waitFor(() -> notes.size() >= 1);
    }

    @Test
    public void stereoPansMainLeftAnd2ndRight() throws Exception {
        JCheckBox stereo = component(JCheckBox.class, "Stereo");
        stereo.doClick();
        // Controllers 10 and 8 are MIDI pan and balance: 0 is left, 127 right, 64 centre.
        assertEquals(0, channel(9).getController(10));
        assertEquals(0, channel(9).getController(8));
        assertEquals(127, channel(1).getController(10));
        assertEquals(127, channel(1).getController(8));
        choose(2, "SetB: High Wood Block");
        // A Main sound chosen while stereo is on gets the left pan on its new channel 0.
        assertEquals(0, channel(0).getController(10));
        stereo.doClick();
        assertEquals(64, channel(0).getController(10));
        assertEquals(64, channel(0).getController(8));
        assertEquals(64, channel(1).getController(10));
    }

    @Test
    public void reverbSetsController91OnBothChannels() throws Exception {
        JCheckBox reverb = component(JCheckBox.class, "Reverb");
        reverb.doClick();
        // Controller 91 is the MIDI effects depth usually used for reverb: 20 when on, 0 when off.
        assertEquals(20, channel(9).getController(91));
        assertEquals(20, channel(1).getController(91));
        reverb.doClick();
        assertEquals(0, channel(9).getController(91));
        assertEquals(0, channel(1).getController(91));
    }

    private static BufferedImage paint(Display display) {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        // setSize is needed because the panel is never laid out here, and paint draws at once on
        // the test thread instead of queueing like repaint.
        display.setSize(160, 160);
        display.paint(image.getGraphics());
        return image;
    }

    // Mean height of the highlight's (orange) pixels, or -1 when there are none
    private static double highlight(BufferedImage image) {
        double sum = 0;
        int count = 0;
        // Orange is used only for the ring around the task playing. y grows downward, so a small
        // mean means near the top.
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 160; y++)
                if (image.getRGB(x, y) == Color.ORANGE.getRGB()) {
                    sum += y;
                    count++;
                }
        return count == 0 ? -1 : sum / count;
    }

    @Test
    public void displayShowsTheBarAndTheClickPlaying() throws Exception {
        Display display = component(Display.class, null);
        choose(0, "3 (swing)");
        choose(1, "4");
        assertEquals(9, Metronome.taskNumber);
        BufferedImage image = paint(display);
        int[] colour = new int[9];
        for (int i = 0; i < 9; i++) {
            // Samples each mark's centre on Display's circle, radius min(80, 80) - 12 = 68 in a
            // 160-pixel image.
            double angle = 2 * Math.PI * Metronome.taskList[i].timeInBar / Metronome.barDuration;
            colour[i] = image.getRGB(80 + (int)Math.round(68 * Math.sin(angle)),
                    80 - (int)Math.round(68 * Math.cos(angle)));
            assertNotEquals(display.getBackground().getRGB(), colour[i]);
        }
        // 0 Main and 2nd, 1 subdivision, 2 2nd, 3 Main beat
        assertEquals(4, new HashSet<>(Arrays.asList(colour[0], colour[1], colour[2], colour[3])).size());
        assertEquals(-1, highlight(image), 0);

        tempo.setValue(40);
        choose(0, "2");
        choose(1, "0");
        start.doClick();
        // At 40 BPM a beat lasts 1500 ms, so the second beat falls inside waitFor's 3 s.
        waitFor(() -> highlight(paint(display)) >= 0);
        // The top mark is at y = 80 - 68 = 12, the second at 80 + 68 = 148.
        assertTrue(highlight(paint(display)) < 40);	// the first beat at the top
        waitFor(() -> highlight(paint(display)) > 120);	// the second at the bottom
    }

    @Test
    public void taskDurationsAddUpToTheBar() {
        choose(0, "3 (swing)");
        choose(1, "4");
        long sum = 0;
        for (int i = 0; i < Metronome.taskNumber; i++)
            sum += Metronome.taskList[i].duration;
        // Durations are summed as a long, and the delta of taskNumber allows up to 1 ms rounding
        // per task.
        assertEquals(Metronome.barDuration, sum, Metronome.taskNumber);
        // The bar is 3 * 750 = 2250 ms, and the last task runs from the swing click at 2000 ms to
        // the end of the bar.
        assertEquals(250, Metronome.taskList[Metronome.taskNumber - 1].duration);
    }
}
