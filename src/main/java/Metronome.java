/*
 * Runs a two-voice MIDI metronome in a Swing panel: a main rhythm with optional subdivisions, and
 * a second rhythm that divides the same bar evenly, for polyrhythms such as three against four.
 * Tempo, beats-per-bar and sound changes each update one setting and call prepareMetronome. That
 * method stops any playing thread, rebuilds the shared taskList of timed clicks for one bar, and
 * restarts the thread if it was running. The player thread from createRunnable loops over
 * taskList: it sends note-on, sleeps for the task's duration corrected by its last timing error,
 * then sends note-off. Main and 2nd clicks that fall together are packed into one task as 4096
 * times the main value plus the 2nd value.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This application shows a metronome with configurations for the
 * sound type and the beats per bar.
 */
public class Metronome extends JPanel {
    /**
     * One selectable click sound: the channel index into the synthesizer's channels, a program
     * number sent with programChange only when above zero (-1 leaves the channel's instrument
     * alone), and the note to play. toString gives the text shown in the combo box.
     */
    private static class PercussionSound {
        private final String name;
        private final int midiChannel;
        private final int midiProgram;
        private final int midiNote;

        public PercussionSound(String name, int midiChannel, int midiProgram, int midiNote) {
            this.name = name;
            this.midiChannel = midiChannel;
            this.midiProgram = midiProgram;
            this.midiNote = midiNote;
        }
        public int getMidiNote() {
            return midiNote;
        }
        public int getMidiChannel() {
            return midiChannel;
        }
        public int getMidiProgram() {
            return midiProgram;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One beats-per-bar choice: notesPerBar beats, each split into subdivisions equal steps, with
     * bit j of mask (lowest bit first) telling whether step j of a beat sounds. For example, 3
     * subdivisions with mask 0b0101 plays steps 0 and 2 and skips step 1.
     */
    private static class BPB {
        private final String name;
        private final int notesPerBar;
        private final int subdivisions;
        private final int mask;

        public BPB(String name, int notesPerBar, int subdivisions, int mask) {
            this.name = name;
            this.notesPerBar = notesPerBar;
            this.subdivisions = subdivisions;
            this.mask = mask;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One click in the bar as built by prepareMetronome. timeInBar is its start in ms from the bar
     * start and duration is the ms until the next click. mainFlag is 1 for a main beat, 2 for a
     * main subdivision, 4 for a 2nd beat, or the OR of two when clicks are combined (1|4 = 5).
     * note and velocity hold one MIDI value or, when combined, 4096 times the main value plus the
     * 2nd value.
     */
    public static class task {
        public int note;
        public double timeInBar;
		public long duration;
        public int velocity;
        public int mainFlag;
        
        public task(int note,double time,long duration,int velocity,int flag) {
            this.note = note;
            this.timeInBar = time;
            this.duration = duration;
            this.velocity = velocity;
            this.mainFlag = flag;
        }    
    }

    /**
     * The first beat of the bar gets 127, other beats 80 and sounding subdivisions 30; the 2nd
     * rhythm uses the first two as well. All stay below 4096, which the packing of combined clicks
     * relies on.
     */
    private final int velocityForMajorBeat = 127;
    private final int velocityForMinorBeat = 80;
    private final int velocityForSubdivision = 30;

    /**
     * A new Thread is made on each start because a finished Thread cannot be started again; the
     * runnable itself is reused.
     */
    private Thread thread;
    private final Runnable runnable;
    private MidiChannel[] allChannels;
	private MidiChannel channelMain = null;
	private MidiChannel channel2nd = null;
    /**
     * volatile so the player thread sees the false written by stop or prepareMetronome and leaves
     * its loop.
     */
    private volatile boolean keepPlaying;

    private int noteMain;		//Notes for Main+2nd
    private int note2nd;
    private BPB bpbMain;
    private BPB bpb2nd;
    /**
     * Tempo from the slider (40 to 240); it must be set before prepareMetronome, which divides by
     * it.
     */
    private int Bpm;
    /**
     * Read by the player thread for every click, so toggling it takes effect without rebuilding
     * the bar.
     */
    private boolean mute;
    private boolean stereo;
    private boolean reverb;    

    /**
     * Merged bar played by the thread; 32 slots fit the largest case of 16 main clicks ("4 x 4")
     * plus 16 2nd clicks ("16") with none combined. Only the first taskNumber entries are valid.
     */
    public static task[] taskList = new task[32];

    public static int taskNumber = 0;	// Number of entries in taskList

    /**
     * Work tables for the two rhythms before merging, each sized for 16 clicks, the most either
     * choice list can produce.
     */
    private task[] taskListMain = new task[16];
    private int taskNumberMain = 0;
    private task[] taskList2nd = new task[16];
    private int taskNumber2nd = 0;

    /**
     * Length of one bar in ms: the sum of every step of the main rhythm, played or not. For
     * example, 4 beats at 80 bpm with no subdivision gives 4 × 750 = 3000.
     */
    public static double barDuration;
    public static int indexTask = 0;	// Index of the task currently being played

    private JToggleButton metronomeButton;
    private JComboBox soundChooserMain;
    private JSlider tempoChooser;
    private JLabel labelTempo;
    private JLabel labelBPM;
    private JLabel labelClickSoundMain;
    private JLabel labelBpbMain;
    private JComboBox bpbChooserMain;
    private JComboBox bpbChooser2nd;
    private JSeparator separator;
    private JLabel labelBpb2nd;
    private JLabel labelClickSound2nd;
    private JComboBox soundChooser2nd;
    private JLabel labelVersionCopyright;
    private Display display;
    private JCheckBox checkboxMute;
    private JCheckBox checkboxReverb;
    private JCheckBox checkboxStereo;

    /**
     * These setters only store the value; note, bpb and bpm changes reach taskList only when
     * prepareMetronome runs afterwards.
     */
    public void setNoteMain(int note) {
        noteMain = note;
    }
    public void setNote2nd(int note) {
        note2nd = note;
    }
    public void setBpbMain(BPB bpb) {
        bpbMain = bpb;
    }
    public void setBpb2nd(BPB bpb) {
            bpb2nd = bpb;
    }
    public void setBpm(int bpm) {
        Bpm = bpm;
    }
    public void setMute(boolean mute) {
        this.mute = mute;
    }
    public void setStereo(boolean stereo) {
        // Unlike the note and bpb setters, the new value is sent to the channels at once.
        this.stereo = stereo;
        fixStereo();
    }
    // Controller 10 is pan, 8 is balance: 0 = left, 127 = right, 64 = centre
    public void fixStereo() {
    	// Stereo pans main fully left and 2nd fully right; otherwise both are centred. Each
    	// channel is checked for null, so a call made before a sound is chosen sends nothing to
    	// that channel.
    	if(stereo) {
    		if (channelMain!=null) channelMain.controlChange(10,  0);
    		if (channelMain!=null) channelMain.controlChange(8,  0);
    		if (channel2nd!=null) channel2nd.controlChange(10,  127);
    		if (channel2nd!=null) channel2nd.controlChange(8,  127);
    	} else {
    		if (channelMain!=null) channelMain.controlChange(10, 64);
    		if (channelMain!=null) channelMain.controlChange(8, 64);
    		if (channel2nd!=null) channel2nd.controlChange(10, 64);
    		if (channel2nd!=null) channel2nd.controlChange(8, 64);
    	}
    }
    public void setReverb(boolean reverb) {
        this.reverb = reverb;
        fixReverb();
    }
    // Controller 91 is the reverb depth
    public void fixReverb() {
    	if(reverb) {
    		// A depth of 20 on both channels when on, 0 when off.
    		if (channelMain!=null) channelMain.controlChange(91,  20);
    		if (channel2nd!=null) channel2nd.controlChange(91,  20);
    	} else {
    		if (channelMain!=null) channelMain.controlChange(91,  0);
    		if (channel2nd!=null) channel2nd.controlChange(91,  0);
    	}
    }
    /**
     * Takes note, channel and program from the selected main sound. The channel may change, for
     * example from 9 to 0 when switching to a SetB sound, so stereo and reverb are sent again and
     * the new channel gets the current settings.
     */
    void setNoteMainFromChoice() {
        setNoteMain(((PercussionSound)soundChooserMain.getSelectedItem()).getMidiNote());
        int channelIndex = ((PercussionSound)soundChooserMain.getSelectedItem()).getMidiChannel();
		channelMain = allChannels[channelIndex];
		int program = ((PercussionSound)soundChooserMain.getSelectedItem()).getMidiProgram();
		if (program > 0) {
			// SetA entries use -1 and skip this, because channel 9 is the General MIDI percussion
			// channel, where the note number picks the drum.
			channelMain.programChange(program);
		}
		fixStereo();
		fixReverb();
    }
   
    /**
     * Same as the main version, for the 2nd sound. All its entries use channel 1, so it never
     * shares a channel with the main sounds (9 or 0), and the two voices can be panned apart.
     */
    void setNote2ndFromChoice() {
        setNote2nd(((PercussionSound)soundChooser2nd.getSelectedItem()).getMidiNote());
        int channelIndex = ((PercussionSound)soundChooser2nd.getSelectedItem()).getMidiChannel();
		channel2nd = allChannels[channelIndex];
		int program = ((PercussionSound)soundChooser2nd.getSelectedItem()).getMidiProgram();
		if (program > 0) {
			channel2nd.programChange(program);
		}
		fixStereo();
		fixReverb();
    }
    void setBpbMainFromChoice() {
        setBpbMain((BPB)bpbChooserMain.getSelectedItem());
    }
    void setBpb2ndFromChoice() {
            setBpb2nd((BPB)bpbChooser2nd.getSelectedItem());
    }
    void setBpmFromChoice() {
        setBpm(tempoChooser.getValue());
    }
    void setMuteFromChoice() {
        setMute(checkboxMute.isSelected());
    }
    void setStereoFromChoice() {
    	setStereo(checkboxStereo.isSelected());
    }
    void setReverbFromChoice() {
    	setReverb(checkboxReverb.isSelected());
    }
    /**
     * Fills every slot with a task object once; prepareMetronome later only overwrites fields of
     * these objects, so it must run after this.
     */
    private void initTaskList(){
    	for (int i=0;i<taskList.length;i++) {
    		taskList[i] = new task(0,0,0,0,0);
    	}
    	for (int i=0;i<taskListMain.length;i++) {
    		taskListMain[i] = new task(0,0,0,0,0);
    	}
    	for (int i=0;i<taskList2nd.length;i++) {
    		taskList2nd[i] = new task(0,0,0,0,0);
    	}
    }
    
    /**
     * SetA entries play on percussion channel 9 without a program change; SetB entries use channel
     * 0 with a program set before playing.
     */
    private PercussionSound[] getSoundsMain() {
        return new PercussionSound[] {
    		new PercussionSound("SetA: Claves", 9, -1, 75),
        	new PercussionSound("SetA: Cow Bell", 9, -1, 56),
        	new PercussionSound("SetA: High Conga", 9, -1, 62),
        	new PercussionSound("SetA: Low Conga", 9, -1, 64),
        	new PercussionSound("SetA: High Bongo", 9, -1, 60),
        	new PercussionSound("SetA: Low Bongo", 9, -1, 61),
        	new PercussionSound("SetA: Hand Clap", 9, -1, 39),
        	new PercussionSound("SetA: Snare Drum 1", 9, -1, 38),
        	new PercussionSound("SetA: Closed High Hat", 9, -1, 42),
        	new PercussionSound("SetA: Mute Triangle", 9, -1, 80),
        	new PercussionSound("SetA: Bass Drum 2", 9, -1, 35),
        	new PercussionSound("SetB: High Wood Block", 0, 115, 68),
        	new PercussionSound("SetB: Low Wood Block", 0, 115, 63),
        	new PercussionSound("SetB: High Agogo", 0, 113, 77),
        	new PercussionSound("SetB: Low Agogo", 0, 113, 72),
        	new PercussionSound("SetB: Mid Tom 2", 0, 117, 55),
        	new PercussionSound("SetB: High Tom 2", 0, 117, 62),
        };
    }
     
    /**
     * Choices for the 2nd voice, all on channel 1 with a program change.
     */
    private PercussionSound[] getSounds2nd() {
        return new PercussionSound[] {
        	new PercussionSound("SetB: High Wood Block", 1, 115, 68),
        	new PercussionSound("SetB: Low Wood Block", 1, 115, 63),
        	new PercussionSound("SetB: High Agogo", 1, 113, 77),
        	new PercussionSound("SetB: Low Agogo", 1, 113, 72),
        	new PercussionSound("SetB: Mid Tom 2", 1, 117, 55),
        	new PercussionSound("SetB: High Tom 2", 1, 117, 62),
        };
    }

    /**
     * Main options from 1 to 7 beats; only 1 to 4 beats offer subdivisions. Bit 0 is set in every
     * mask, so each beat's first step always sounds and the main voice always has at least one
     * click.
     */
    private BPB[] getBpbMain() {
        return new BPB[] {
        	new BPB("1",    1, 1, 0b0001),
        	new BPB("1 x 2",    1, 2, 0b0011),
        	new BPB("1 x 3",    1, 3, 0b0111),
        	new BPB("1 (swing)",    1, 3, 0b0101),
        	new BPB("1 x 4",    1, 4, 0b1111),
        	new BPB("1 (dotted)",    1, 4, 0b1001),
        	new BPB("2",    2, 1, 0b0001),
        	new BPB("2 x 2",    2, 2, 0b0011),
        	new BPB("2 x 3",    2, 3, 0b0111),
        	new BPB("2 (swing)",    2, 3, 0b0101),
        	new BPB("2 x 4",    2, 4, 0b1111),
        	new BPB("2 (dotted)",    2, 4, 0b1001),
        	new BPB("3",    3, 1, 0b0001),
        	new BPB("3 x 2",    3, 2, 0b0011),
        	new BPB("3 x 3",    3, 3, 0b0111),
        	new BPB("3 (swing)",    3, 3, 0b0101),
        	new BPB("3 x 4",    3, 4, 0b1111),
        	new BPB("3 (dotted)",    3, 4, 0b1001),
        	new BPB("4",    4, 1, 0b0001),
        	new BPB("4 x 2",    4, 2, 0b0011),
        	new BPB("4 x 3",    4, 3, 0b0111),
        	new BPB("4 (swing)",    4, 3, 0b0101),
        	new BPB("4 x 4",    4, 4, 0b1111),
        	new BPB("4 (dotted)",    4, 4, 0b1001),
        	new BPB("5",    5, 1, 0b0001),
        	new BPB("6",    6, 1, 0b0001),
			new BPB("7",    7, 1, 0b0001),
		  };
    }

    /**
     * 2nd-rhythm options, all without subdivisions; "0" turns the 2nd rhythm off, because
     * prepareMetronome then adds no 2nd clicks.
     */
    private BPB[] getBpb2nd() {
	    return new BPB[] {
	    	new BPB("0",    0, 1, 0b0001),
	    	new BPB("1",    1, 1, 0b0001),
	    	new BPB("2",    2, 1, 0b0001),
	    	new BPB("3",    3, 1, 0b0001),
	    	new BPB("4",    4, 1, 0b0001),
	    	new BPB("5",    5, 1, 0b0001),
	    	new BPB("6",    6, 1, 0b0001),
	    	new BPB("7",    7, 1, 0b0001),
	    	new BPB("8",    8, 1, 0b0001),
	    	new BPB("9",    9, 1, 0b0001),
	    	new BPB("10",    10, 1, 0b0001),
			new BPB("12",    12, 1, 0b0001),
			new BPB("14",    14, 1, 0b0001),
			new BPB("16",    16, 1, 0b0001),
    };
}
      
    /**
     * Puts one Metronome panel in a window whose closing ends the program.
     */
    public static void main(String args[]) {
        JFrame frame = new JFrame("Metronome for Poly-Rhythm");
            JPanel met = new Metronome();
            met.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            frame.getContentPane().add(met, BorderLayout.CENTER);
            frame.pack();
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setLocationRelativeTo(null);	// Center the frame on the screen
            frame.setVisible(true);
    }

    /**
     * Order matters: the controls must exist before the setXFromChoice calls read them, and
     * taskList must hold objects before prepareMetronome writes into them. Bpm, both sounds and
     * both bpb values must be set before prepareMetronome uses them. When no synthesizer can be
     * opened, throws IllegalStateException with the MIDI exception as cause.
     */
    public Metronome() {
    	this.runnable = createRunnable();

        try {
            // The synthesizer stays open; its channel array supplies the channel picked by each
            // PercussionSound's channel index.
            Synthesizer synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            allChannels = synthesizer.getChannels();
        }
        catch (MidiUnavailableException e) {
            throw new IllegalStateException("No MIDI synthesizer could be opened", e);
        }
    
			initComponents();
			initTaskList();
			setBpmFromChoice();
			setNoteMainFromChoice();
			setNote2ndFromChoice();
			setBpbMainFromChoice();
			setBpb2ndFromChoice();
			// Builds the first bar; keepPlaying is still false here, so no thread is started.
			prepareMetronome();
			metronomeButton.requestFocus();
			// This uses channelMain and channel2nd, which setNoteMainFromChoice and
			// setNote2ndFromChoice have set from the opened synthesizer's channels.
			channelMain.controlChange(91, 0);
			channel2nd.controlChange(91, 0);
    }

    /**
     * interrupt wakes the player from its sleep, so it stops at once rather than after the rest of
     * the current click; it then sends that click's note-off and sees keepPlaying false.
     */
    public void stop() {
        keepPlaying = false;
        if (thread != null)
            thread.interrupt();
    }

    private Runnable createRunnable() {
        return new Runnable() {
            // Each pass sounds one task, sleeps for its duration and then ends the note, so every
            // click lasts until the next one starts.
            public void run() {
                long wokeLateOrEarlyBy = 0;
                indexTask = 0;	// Always start a new bar with indexTask 0
            	while (keepPlaying) {
					// A note value of 0 means no sound for this task; mute forces that case while
					// the timing goes on unchanged.
					int noteForThisBeat = taskList[indexTask].note;	
					if (mute) {
						noteForThisBeat = 0;
					}
					
					if (noteForThisBeat > 0) {
						// Below 4096 the task holds one note: mainFlag 4 marks a 2nd-only click,
						// any other flag a main click.
						if (noteForThisBeat < 4096){
					// Start the click
							if (taskList[indexTask].mainFlag != 4) {	// Main
								channelMain.noteOn(noteForThisBeat, taskList[indexTask].velocity);
							} else {								// 2nd
								channel2nd.noteOn(noteForThisBeat, taskList[indexTask].velocity);
							}
						} else {		// Main and 2nd notes combined into one task
							// Unpacks a combined task: main note 75 and 2nd note 68 were stored as
							// 4096 × 75 + 68 = 307268, so /4096 gives 75 and %4096 gives 68.
							// Velocities 127 and 127, stored as 520319, split the same way.
							channelMain.noteOn(noteForThisBeat/4096, taskList[indexTask].velocity/4096);
							channel2nd.noteOn(noteForThisBeat%4096, taskList[indexTask].velocity%4096);
						}
					}
					display.UpdateDisplay();
					// Take the duration for the current task and adjust it by
					// how late (or early) we woke up previously.
					long currentTimeBeforeSleep = System.currentTimeMillis();
					// For example, a 250 ms task after waking 12 ms late sleeps 238 ms. Waking 3
					// ms early gives a negative offset and a 253 ms sleep, so errors do not add up
					// from click to click.
					long sleepTime = taskList[indexTask].duration - wokeLateOrEarlyBy;
					if (sleepTime < 0)	// AKA we woke up too late :-(
						sleepTime = 0;
					long expectedWakeTime = currentTimeBeforeSleep
											+ sleepTime;
	                try {
	                    // An interrupt from stop ends the sleep early; the exception is ignored
	                    // and keepPlaying decides whether the loop goes on.
	                    Thread.sleep(sleepTime);
	                }
	                catch (InterruptedException e) { }

					// See how long we're sleeping for vs. how long we meant to sleep for
	                wokeLateOrEarlyBy = System.currentTimeMillis() - expectedWakeTime;
					
					// Repeats the note-on split so the same notes are switched off. It uses the
					// local noteForThisBeat, so a muted task sends no note-off, even if mute
					// changed during the sleep.
					if (noteForThisBeat > 0) {
						if (noteForThisBeat < 4096) {
							if (taskList[indexTask].mainFlag != 4) {
								channelMain.noteOff(noteForThisBeat);
							} else {
								channel2nd.noteOff(noteForThisBeat);
							}
						} else {
							channelMain.noteOff(noteForThisBeat/4096);
							channel2nd.noteOff(noteForThisBeat%4096);
						}
					}
					indexTask++;
					// taskNumber is never 0 after prepareMetronome, since the main voice always
					// has at least one click.
					if (indexTask == taskNumber) {
						indexTask = 0;	// Wrap around to the start of the bar
					}
				}
            }
        };
    } 
    /**
     * Lays out main clicks, spreads 2nd clicks evenly over the same bar, merges the two by time,
     * then turns start times into durations. A playing thread is stopped and joined first so it
     * never reads a half-built table.
     */
    private void prepareMetronome() {
    	// Remembered because keepPlaying is cleared below and this value decides at the end
    	// whether to restart.
    	boolean isPlaying = keepPlaying;
        if (keepPlaying) {
            keepPlaying = false;
            try {
                // join waits until the player leaves its loop, which can take up to one click's
                // sleep since no interrupt is sent here.
                thread.join();
            }
            catch (InterruptedException ex) { }
        }
    	// The counters are reset only after the player has stopped, so it never sees them change.
    	indexTask = 0;
    	taskNumber = 0;
    	taskNumberMain = 0;
    	taskNumber2nd = 0;
 
        // Step length uses integer division: at 80 bpm with 3 subdivisions, 60000 / 80 = 750 and
        // 750 / 3 = 250. At 70 bpm, 60000 / 70 gives 857, dropping the fraction.
        double duration = 60000 / Bpm / bpbMain.subdivisions;
        double timeInBar = 0;
		int i, j;
		// timeInBar advances on every step, played or not, so skipped mask bits leave gaps.
		// Example, "2 (swing)" at 80 bpm: clicks at 0 (127), 500 (30), 750 (80) and 1250 (30),
		// with a bar length of 1500.
		for (i = 0; i < bpbMain.notesPerBar; i++) {
			// mask walks bits 1, 2, 4, 8 to test step j against bpbMain.mask.
			int mask = 1;
			for (j = 0; j < bpbMain.subdivisions; j++) {
				if ((mask & bpbMain.mask) != 0) {
					int velocity; 
					int flag;
					// The first step of a beat is the beat itself (flag 1, strongest on beat 0);
					// later steps are subdivisions (flag 2).
					if (j == 0) {
						velocity = (i == 0)
							? velocityForMajorBeat
							: velocityForMinorBeat;
						flag = 1;
					} else {
						velocity = velocityForSubdivision;
						flag = 2;
					}
					// Only timing, velocity and flag are stored here; the note is added when
					// merging.
					taskListMain[taskNumberMain].velocity = velocity;
					taskListMain[taskNumberMain].mainFlag = flag;
					taskListMain[taskNumberMain].timeInBar = timeInBar;
					taskNumberMain++;
				}
				mask *= 2;
				timeInBar += duration;
			}
		}
		barDuration = timeInBar;		// this also includes subdivisions
		// Divides the same bar evenly: 3000 ms over 3 gives 2nd clicks at 0, 1000 and 2000. With 0
		// beats the double division gives Infinity, which is never used because the loop below is
		// skipped.
		duration = barDuration / bpb2nd.notesPerBar;
		if (bpb2nd.notesPerBar > 0) {
			for (i = 0; i < bpb2nd.notesPerBar; i++) {
				// The 2nd voice also accents its first beat, and all its tasks carry flag 4.
				taskList2nd[taskNumber2nd].velocity = (i == 0)
					? velocityForMajorBeat
					: velocityForMinorBeat;
				taskList2nd[taskNumber2nd].mainFlag = 4;
				taskList2nd[taskNumber2nd].timeInBar = duration * taskNumber2nd;
				taskNumber2nd++;
			}
		}
	
		// Merge Main with 2nd or take it solely as Main if there is no 2nd
		i = 0; j = 0;
		// Main always has at least one click, so the do-while copies at least one task.
		if (taskNumber2nd == 0) {			// No 2nd rhythm
			do {
				taskList[taskNumber].note = noteMain;
				taskList[taskNumber].velocity = taskListMain[i].velocity;
				taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
				taskList[taskNumber].mainFlag = taskListMain[i].mainFlag;
				i++;	
				taskNumber++;
			} while ((i < taskNumberMain));
		} else {		// There is a 2nd rhythm
			// Merges in time order by taking the earlier of the two next clicks; once one list
			// runs out, the rest of the other is copied. Example, main 4 beats with 2nd 3 beats at
			// 80 bpm: 0 (combined, flag 5), 750, 1000, 1500, 2000, 2250.
			do {
				if (i < taskNumberMain && j < taskNumber2nd) {
			// Main and 2nd notes within 5 ms of each other are played together
					if (Math.abs(taskListMain[i].timeInBar-taskList2nd[j].timeInBar) <= 5.0) {
						// Packing works because MIDI notes and the velocities here stay below
						// 4096; the combined time is the average of the two.
						taskList[taskNumber].note = 4096*noteMain + note2nd;	// Combine both notes
						taskList[taskNumber].velocity = 4096*taskListMain[i].velocity + taskList2nd[j].velocity;
						taskList[taskNumber].timeInBar = 0.5*(taskListMain[i].timeInBar + taskList2nd[j].timeInBar);
						taskList[taskNumber].mainFlag = taskListMain[i].mainFlag|taskList2nd[j].mainFlag;
						i++;	j++;
						taskNumber++;
					} else if (taskListMain[i].timeInBar < taskList2nd[j].timeInBar) {
						taskList[taskNumber].note = noteMain;
						taskList[taskNumber].velocity = taskListMain[i].velocity;
						taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
						taskList[taskNumber].mainFlag  = taskListMain[i].mainFlag;
						i++;
						taskNumber++;
					} else {
						taskList[taskNumber].note = note2nd;
						taskList[taskNumber].velocity = taskList2nd[j].velocity;
						taskList[taskNumber].timeInBar = taskList2nd[j].timeInBar;
						taskList[taskNumber].mainFlag  = taskList2nd[j].mainFlag;
						j++;
						taskNumber++;
					}
				} else if (i < taskNumberMain) {
					taskList[taskNumber].note = noteMain;
					taskList[taskNumber].velocity = taskListMain[i].velocity;
					taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
					taskList[taskNumber].mainFlag = taskListMain[i].mainFlag;
					i++;
					taskNumber++;
				} else {
					// 2nd clicks left after the main list is used up.
					taskList[taskNumber].note = note2nd;
					taskList[taskNumber].velocity = taskList2nd[j].velocity;
					taskList[taskNumber].timeInBar = taskList2nd[j].timeInBar;
					taskList[taskNumber].mainFlag  = taskList2nd[j].mainFlag;
					j++;
					taskNumber++;
				}
			} while ((i < taskNumberMain || j < taskNumber2nd));
		}

		// Compute task list for threads, difference of timeInBar to the next one, whereas the last one gets its
		// 'offset to barDuration' into 'duration' because the task played after
		// the last one is the first one, at the start of the next bar.
		for (i = 0; i < taskNumber-1; i++) {
			// Each duration is the gap to the next click, cast to long so fractions of a
			// millisecond are dropped. In the 4-against-3 example this gives 750, 250, 500, 500,
			// 250.
			taskList[i].duration = (long)(taskList[i+1].timeInBar - taskList[i].timeInBar);
		}
		// In the example, 3000 − 2250 = 750, so after the wrap to task 0 the next bar starts on
		// time.
		taskList[taskNumber-1].duration = (long)(barDuration - taskList[taskNumber-1].timeInBar);	// set the duration to rest
		display.UpdateFace();
        // Restarts only if the thread was playing when this method began.
        if (isPlaying) {
            startThread();
        }
    }

    private void setMetronomeBpmDisplay(int beatsPerMinute) {
        labelBPM.setText(Integer.toString(beatsPerMinute));
    }

    /**
     * Start the metronome thread playing.
     */
    private void startThread() {
		// Only play when a MIDI channel is available.
		if (channelMain != null) {
	        keepPlaying = true;
	        // runnable resets indexTask to 0 on each run, so playback begins at the bar start.
	        thread = new Thread(runnable, "Metronome");
	        thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
    }

    /**
     * Builds the form.
     */
    private void initComponents() {
    	// Uses a 4-column GridBagLayout: the display spans row 0, with tempo controls, checkboxes
    	// and the two-row start button in rows 1 to 3. A separator takes row 4, then main (column
    	// 0) and 2nd (columns 1 to 3) labels and combo boxes fill rows 5 to 8, and the version
    	// label row 9.
    	setBorder(BorderFactory.createTitledBorder("Metronome"));
    	GridBagLayout gridBagLayout = new GridBagLayout();
    	gridBagLayout.columnWidths = new int[]{0, 0, 0, 70};
    	gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    	gridBagLayout.columnWeights = new double[]{1.0, 0.1, 0.1, 1.0};
    	gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
    	setLayout(gridBagLayout);
    	display = new Display();
    	GridBagConstraints gbc_display = new GridBagConstraints();
    	gbc_display.gridwidth = 4;
    	gbc_display.insets = new Insets(0, 0, 5, 0);
    	gbc_display.gridx = 0;
    	gbc_display.gridy = 0;
    	add(display, gbc_display);
    	tempoChooser = new JSlider();
    	tempoChooser.setToolTipText("Select Beats per Minute");
    	tempoChooser.setMaximum(240);
    	tempoChooser.setMinimum(40);
    	// 80 matches the "80" text of labelBPM; the value is set before the listener is added, so
    	// it triggers no rebuild.
    	tempoChooser.setValue(80);
    	tempoChooser.addChangeListener(new ChangeListener() {
    		public void stateChanged(ChangeEvent evt) {
    			tempoChooserStateChanged(evt);
    		}
    	});
    	GridBagConstraints gbc_tempoChooser = new GridBagConstraints();
    	gbc_tempoChooser.gridheight = 2;
    	gbc_tempoChooser.fill = GridBagConstraints.HORIZONTAL;
    	gbc_tempoChooser.gridx = 0;
    	gbc_tempoChooser.gridy = 2;
    	add(tempoChooser, gbc_tempoChooser);
    	labelTempo = new JLabel("Tempo");
    	labelTempo.setHorizontalAlignment(SwingConstants.LEFT);
    	GridBagConstraints gbc_labelTempo = new GridBagConstraints();
    	gbc_labelTempo.insets = new Insets(0, 0, 5, 0);
    	gbc_labelTempo.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelTempo.gridx = 0;
    	gbc_labelTempo.gridy = 1;
    	add(labelTempo, gbc_labelTempo);
    	labelBPM = new JLabel("80");
    	labelBPM.setFont(new Font("Tahoma", Font.BOLD, 14));
    	labelBPM.setHorizontalAlignment(SwingConstants.CENTER);
    	GridBagConstraints gbc_labelBPM = new GridBagConstraints();
    	gbc_labelBPM.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelBPM.gridx = 1;
    	gbc_labelBPM.gridy = 2;
    	add(labelBPM, gbc_labelBPM);
    	checkboxReverb = new JCheckBox("Reverb");
    	checkboxReverb.setHorizontalAlignment(SwingConstants.CENTER);
    	checkboxReverb.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			checkboxReverbActionPerformed(evt);
    		}
    	});
    	checkboxReverb.setToolTipText("Enable Reverb");
    	GridBagConstraints gbc_checkboxReverb = new GridBagConstraints();
    	gbc_checkboxReverb.fill = GridBagConstraints.HORIZONTAL;
    	gbc_checkboxReverb.gridx = 2;
    	gbc_checkboxReverb.gridy = 2;
    	add(checkboxReverb, gbc_checkboxReverb);
    	metronomeButton = new JToggleButton();
    	metronomeButton.setFont(new Font("Tahoma", Font.BOLD, 14));
    	metronomeButton.setText("Start");
    	metronomeButton.setToolTipText("Start and stop the metronome");
    	metronomeButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			metronomeButtonActionPerformed(evt);
    		}
    	});
    	GridBagConstraints gbc_metronomeButton = new GridBagConstraints();
    	gbc_metronomeButton.gridheight = 2;
    	gbc_metronomeButton.fill = GridBagConstraints.BOTH;
    	gbc_metronomeButton.gridx = 3;
    	gbc_metronomeButton.gridy = 2;
    	add(metronomeButton, gbc_metronomeButton);
    	checkboxMute = new JCheckBox("Mute");
    	checkboxMute.setHorizontalAlignment(SwingConstants.CENTER);
    	checkboxMute.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			checkboxMuteActionPerformed(evt);
    		}
    	});
    	checkboxMute.setToolTipText("Mute the metronome");
    	GridBagConstraints gbc_checkboxMute = new GridBagConstraints();
    	gbc_checkboxMute.fill = GridBagConstraints.HORIZONTAL;
    	gbc_checkboxMute.gridx = 1;
    	gbc_checkboxMute.gridy = 3;
    	add(checkboxMute, gbc_checkboxMute);
    	checkboxStereo = new JCheckBox("Stereo");
    	checkboxStereo.setHorizontalAlignment(SwingConstants.CENTER);
    	checkboxStereo.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			checkboxStereoActionPerformed(evt);
    		}
    	});
    	checkboxStereo.setToolTipText("Switch to stereo");
    	GridBagConstraints gbc_checkboxStereo = new GridBagConstraints();
    	gbc_checkboxStereo.fill = GridBagConstraints.HORIZONTAL;
    	gbc_checkboxStereo.gridx = 2;
    	gbc_checkboxStereo.gridy = 3;
    	add(checkboxStereo, gbc_checkboxStereo);
    	separator = new JSeparator();
    	separator.setToolTipText("Sep");
    	separator.setForeground(Color.BLACK);
    	GridBagConstraints gbc_separator = new GridBagConstraints();
    	gbc_separator.fill = GridBagConstraints.BOTH;
    	gbc_separator.gridwidth = 4;
    	gbc_separator.insets = new Insets(0, 0, 5, 0);
    	gbc_separator.gridx = 0;
    	gbc_separator.gridy = 4;
    	add(separator, gbc_separator);
    	labelBpbMain = new JLabel("Beats per Bar (Main)");
    	labelBpbMain.setHorizontalAlignment(SwingConstants.LEFT);
    	GridBagConstraints gbc_labelBpbMain = new GridBagConstraints();
    	gbc_labelBpbMain.insets = new Insets(0, 0, 5, 5);
    	gbc_labelBpbMain.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelBpbMain.gridx = 0;
    	gbc_labelBpbMain.gridy = 5;
    	add(labelBpbMain, gbc_labelBpbMain);
    	labelBpb2nd = new JLabel("Beats per Bar (2nd)");
    	labelBpb2nd.setHorizontalAlignment(SwingConstants.LEFT);
    	GridBagConstraints gbc_labelBpb2nd = new GridBagConstraints();
    	gbc_labelBpb2nd.insets = new Insets(0, 0, 5, 0);
    	gbc_labelBpb2nd.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelBpb2nd.gridwidth = 3;
    	gbc_labelBpb2nd.gridx = 1;
    	gbc_labelBpb2nd.gridy = 5;
    	add(labelBpb2nd, gbc_labelBpb2nd);
    	bpbChooserMain = new JComboBox();
    	// Each combo box gets its model before its listener, so the initial selection fires no
    	// handler; the constructor reads these first items itself.
    	bpbChooserMain.setModel(new DefaultComboBoxModel(getBpbMain()));
    	bpbChooserMain.setToolTipText("Select Beats per Bar");
    	bpbChooserMain.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			bpbChooserMainActionPerformed(evt);
    		}
    	});
    	GridBagConstraints gbc_bpbChooserMain = new GridBagConstraints();
    	gbc_bpbChooserMain.insets = new Insets(0, 0, 5, 5);
    	gbc_bpbChooserMain.fill = GridBagConstraints.HORIZONTAL;
    	gbc_bpbChooserMain.gridx = 0;
    	gbc_bpbChooserMain.gridy = 6;
    	add(bpbChooserMain, gbc_bpbChooserMain);
    	bpbChooser2nd = new JComboBox();
    	bpbChooser2nd.setModel(new DefaultComboBoxModel(getBpb2nd()));
    	bpbChooser2nd.setToolTipText("Select Beats per Bar");
    	bpbChooser2nd.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			bpbChooser2ndActionPerformed(evt);
    		}
    	});
    	GridBagConstraints gbc_bpbChooser2nd = new GridBagConstraints();
    	gbc_bpbChooser2nd.insets = new Insets(0, 0, 5, 0);
    	gbc_bpbChooser2nd.fill = GridBagConstraints.HORIZONTAL;
    	gbc_bpbChooser2nd.gridwidth = 3;
    	gbc_bpbChooser2nd.gridx = 1;
    	gbc_bpbChooser2nd.gridy = 6;
    	add(bpbChooser2nd, gbc_bpbChooser2nd);
    	labelClickSoundMain = new JLabel("Click Sound (Main)");
    	labelClickSoundMain.setHorizontalAlignment(SwingConstants.LEFT);
    	GridBagConstraints gbc_labelClickSoundMain = new GridBagConstraints();
    	gbc_labelClickSoundMain.insets = new Insets(0, 0, 5, 5);
    	gbc_labelClickSoundMain.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelClickSoundMain.gridx = 0;
    	gbc_labelClickSoundMain.gridy = 7;
    	add(labelClickSoundMain, gbc_labelClickSoundMain);
    	soundChooserMain = new JComboBox();
    	soundChooserMain.setModel(new DefaultComboBoxModel(getSoundsMain()));
    	soundChooserMain.setToolTipText("Select the sound to use");
    	soundChooserMain.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			soundChooserMainActionPerformed(evt);
    		}
    	});
    	labelClickSound2nd = new JLabel("Click Sound (2nd)");
    	labelClickSound2nd.setHorizontalAlignment(SwingConstants.LEFT);
    	GridBagConstraints gbc_labelClickSound2nd = new GridBagConstraints();
    	gbc_labelClickSound2nd.insets = new Insets(0, 0, 5, 0);
    	gbc_labelClickSound2nd.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelClickSound2nd.gridwidth = 3;
    	gbc_labelClickSound2nd.gridx = 1;
    	gbc_labelClickSound2nd.gridy = 7;
    	add(labelClickSound2nd, gbc_labelClickSound2nd);
    	GridBagConstraints gbc_soundChooserMain = new GridBagConstraints();
    	gbc_soundChooserMain.insets = new Insets(0, 0, 5, 5);
    	gbc_soundChooserMain.fill = GridBagConstraints.HORIZONTAL;
    	gbc_soundChooserMain.gridx = 0;
    	gbc_soundChooserMain.gridy = 8;
    	add(soundChooserMain, gbc_soundChooserMain);
    	soundChooser2nd = new JComboBox();
    	soundChooser2nd.setModel(new DefaultComboBoxModel(getSounds2nd()));
    	soundChooser2nd.setToolTipText("Select the sound to use");
    	soundChooser2nd.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			soundChooser2ndActionPerformed(evt);
    		}
    	});
    	GridBagConstraints gbc_soundChooser2nd = new GridBagConstraints();
    	gbc_soundChooser2nd.insets = new Insets(0, 0, 5, 0);
    	gbc_soundChooser2nd.gridwidth = 3;
    	gbc_soundChooser2nd.fill = GridBagConstraints.HORIZONTAL;
    	gbc_soundChooser2nd.gridx = 1;
    	gbc_soundChooser2nd.gridy = 8;
    	add(soundChooser2nd, gbc_soundChooser2nd);
    	labelVersionCopyright = new JLabel("Version 2.2a - Copyright \u00A9 2012-2014 Sample Author");
    	labelVersionCopyright.setHorizontalAlignment(SwingConstants.LEFT);
    	labelVersionCopyright.setForeground(Color.GRAY);
    	GridBagConstraints gbc_labelVersionCopyright = new GridBagConstraints();
    	gbc_labelVersionCopyright.fill = GridBagConstraints.HORIZONTAL;
    	gbc_labelVersionCopyright.gridwidth = 4;
    	gbc_labelVersionCopyright.gridx = 0;
    	gbc_labelVersionCopyright.gridy = 9;
    	add(labelVersionCopyright, gbc_labelVersionCopyright);
    }

    /**
     * Selected starts a thread, unselected stops it; the text shows the action the next press will
     * take.
     */
    private void metronomeButtonActionPerformed(ActionEvent evt) {
        if (metronomeButton.isSelected()) {
            metronomeButton.setText("Stop");
            startThread();
        }
        else {
            metronomeButton.setText("Start");
            stop();
        }
    }

    private void tempoChooserStateChanged(ChangeEvent evt) {
        int tempo = tempoChooser.getValue();
        // While the slider is dragged only the label changes; the bar is rebuilt once on release,
        // instead of stopping and restarting the thread for every value in between.
        if (((JSlider)evt.getSource()).getValueIsAdjusting()) {
            // Update just the display if still dragging the bpm slider.
            setMetronomeBpmDisplay(tempo);
        }
        else {
            setMetronomeBpmDisplay(tempo);
            setBpm(tempo);
            prepareMetronome();
        }
    }

    /**
     * prepareMetronome writes the new note into taskList, so a sound change needs a rebuild.
     */
    private void soundChooserMainActionPerformed(ActionEvent evt) {
        setNoteMainFromChoice();
        prepareMetronome();
    }

    private void soundChooser2ndActionPerformed(ActionEvent evt) {
        setNote2ndFromChoice();
        prepareMetronome();
    }

    private void bpbChooserMainActionPerformed(ActionEvent evt) {
        setBpbMainFromChoice();
        prepareMetronome();
    }

    private void bpbChooser2ndActionPerformed(ActionEvent evt) {
    	setBpb2ndFromChoice();
    	prepareMetronome();
    }

    /**
     * Mute needs no rebuild because the thread reads it on each click; stereo and reverb likewise
     * go straight to the channels.
     */
    private void checkboxMuteActionPerformed(ActionEvent evt) {
        setMuteFromChoice();
    }

    private void checkboxStereoActionPerformed(ActionEvent evt) {
        setStereoFromChoice();
    }

    private void checkboxReverbActionPerformed(ActionEvent evt) {
        setReverbFromChoice();
    }
}
