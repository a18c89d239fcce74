/*
 * Progress tracker that shows a small fixed window with scanned, already-ingested, ingested and
 * discarded counts and a status line. It keeps the same atomic counters as the headless variant.
 * On every set or tick it stores the value, stamps lastEventTime and writes the value into the
 * matching label. Skipped and deleted counts are kept but never displayed. It has no scheduled
 * logging, and it records setStatus as an event.
 */
package de.weldatro.bd4biz.plugins.core.progress;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.JLabel;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Registered only when the headless property is explicitly false. If the property is missing, the
 * headless variant is used instead.
 */
@Service
@Log4j2
@ConditionalOnProperty(value="bigdata4biz.plugin.core.progress-headless", havingValue = "false", matchIfMissing = false)
public class ProgressControllerSwing extends JFrame implements ProgressController {

    /**
     * Value labels that the set and tick methods rewrite. Each one matches a static caption on the
     * left.
     */
    private final JLabel scannedFilesValue;
    private final JLabel alreadyIngestedFilesValue;
    private final JLabel ingestedFilesValue;
    private final JLabel dumpedFilesValue;
    private final JLabel status;


    private final AtomicBoolean shutdownLocked = new AtomicBoolean(false);


    private final AtomicLong dumpedFiles = new AtomicLong(0);
    private final AtomicLong skippedFiles = new AtomicLong(0);
    private final AtomicLong ingestedFiles = new AtomicLong(0);
    private final AtomicLong alreadyIngestedFiles = new AtomicLong(0);
    private final AtomicLong scannedFiles = new AtomicLong(0);
    private final AtomicLong deletedFiles = new AtomicLong(0);

    /**
     * Stays at Long.MAX_VALUE until the first event.
     */
    private final AtomicLong lastEventTime = new AtomicLong(Long.MAX_VALUE);

    public ProgressControllerSwing() {
        super();

        // Creating the Frame
        this.setTitle("Filesystem Plugin Progress");
        // The window is given 20 extra pixels each way when the os.name property contains "win".
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            this.setSize(420, 190);
        } else {
            this.setSize(400, 170);
        }
        // A null reference component centres the window on the screen.
        this.setLocationRelativeTo(null);
        this.setResizable(false);

        // Closing the window does nothing, so the frame and the process stay up.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // With no layout manager, each component shows only where its setBounds places it. A
        // component added without bounds has zero size and is not visible.
        this.setLayout(null);

        // Creating the labels
        JLabel scannedFilesLabel = new JLabel("scannedFilesLabel");
        // The constructor text is replaced here, so only the setText value is shown.
        scannedFilesLabel.setText("Scanned Files:");
        scannedFilesLabel.setBounds(10, 10, 190, 20);
        this.add(scannedFilesLabel);

        JLabel alreadyIngestedFilesLabel = new JLabel("alreadyIngestedFilesLabel");
        alreadyIngestedFilesLabel.setText("Already Ingested Files:");
        alreadyIngestedFilesLabel.setBounds(10, 30, 190, 20);
        this.add(alreadyIngestedFilesLabel);

        JLabel ingestedFilesLabel = new JLabel("ingestedFilesLabel");
        ingestedFilesLabel.setText("Ingested Files:");
        ingestedFilesLabel.setBounds(10, 50, 190, 20);
        this.add(ingestedFilesLabel);

        JLabel dumpedFilesLabel = new JLabel("dumpedFilesLabel");
        dumpedFilesLabel.setText("Discarded Files:");
        dumpedFilesLabel.setBounds(10, 70, 190, 20);
        this.add(dumpedFilesLabel);


        // Creating the labels placeholder
        this.scannedFilesValue = new JLabel("scannedFilesValue", JLabel.RIGHT);
        this.scannedFilesValue.setText("N/A");
        this.scannedFilesValue.setBounds(200, 10, 190, 20);
        this.add(this.scannedFilesValue);

        this.alreadyIngestedFilesValue = new JLabel("alreadyIngestedFilesValue", JLabel.RIGHT);
        this.alreadyIngestedFilesValue.setText("N/A");
        this.alreadyIngestedFilesValue.setBounds(200, 30, 190, 20);
        this.add(this.alreadyIngestedFilesValue);

        this.ingestedFilesValue = new JLabel("ingestedFilesValue", JLabel.RIGHT);
        this.ingestedFilesValue.setText("0");
        this.ingestedFilesValue.setBounds(200, 50, 190, 20);
        this.add(this.ingestedFilesValue);

        this.dumpedFilesValue = new JLabel("dumpedFilesValue", JLabel.RIGHT);
        this.dumpedFilesValue.setText("0");
        this.dumpedFilesValue.setBounds(200, 70, 190, 20);
        this.add(this.dumpedFilesValue);

        // Creating a separator
        JLabel separator = new JLabel("separator");
        // A row of underscores drawn as a dividing line above the status row.
        separator.setText("______________________________________________________");
        separator.setBounds(10, 90, 380, 20);
        this.add(separator);

        // Creating the status label
        this.status = new JLabel("status", JLabel.CENTER);
        this.status.setText("");
        this.status.setBounds(10, 120, 380, 20);
        this.add(this.status);

        // Shown from the constructor, so the window appears as soon as the bean is created.
        this.setVisible(true);
    }

    //--------------------------------------------------------------------------------------------
    // SetListenerNumber
    //--------------------------------------------------------------------------------------------

    @Override
    public void setStatus(String status) {
        // Unlike the headless variant, a status change also counts as an event.
        lastEventTime.set(System.currentTimeMillis());
        this.status.setText(status);
    }

    @Override
    public void setScannedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        scannedFiles.set(filesNumber);
        // The Long is unboxed, so null throws NullPointerException after the timestamp is already
        // updated.
        scannedFilesValue.setText(Long.toString(filesNumber));
    }

    @Override
    public void setAlreadyIngestedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        alreadyIngestedFiles.set(filesNumber);
        alreadyIngestedFilesValue.setText(Long.toString(filesNumber));
    }

    @Override
    public void setIngestedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        ingestedFiles.set(filesNumber);
        ingestedFilesValue.setText(Long.toString(filesNumber));
    }

    @Override
    public void setDumpedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        dumpedFiles.set(filesNumber);
        dumpedFilesValue.setText(Long.toString(filesNumber));
    }

    @Override
    public void setSkippedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        // Stored only; there is no label for skipped files.
        skippedFiles.set(filesNumber);
    }

    //--------------------------------------------------------------------------------------------
    // TickListenerNumber
    //--------------------------------------------------------------------------------------------

    @Override
    public void tickScannedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        // The count is raised atomically, as ticks come from several reader threads, and the label
        // shows the value read back after it.
        scannedFiles.incrementAndGet();
        scannedFilesValue.setText(Long.toString(scannedFiles.get()));
    }

    @Override
    public void untickScannedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        // There is no lower bound, so the label can show a negative count.
        scannedFiles.decrementAndGet();
        scannedFilesValue.setText(Long.toString(scannedFiles.get()));
    }

    @Override
    public void tickIngestedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        ingestedFiles.incrementAndGet();
        ingestedFilesValue.setText(Long.toString(ingestedFiles.get()));
    }

    @Override
    public void tickDumpedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        dumpedFiles.incrementAndGet();
        dumpedFilesValue.setText(Long.toString(dumpedFiles.get()));
    }

    @Override
    public void tickSkippedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        // Skipped files are counted but not displayed.
        skippedFiles.incrementAndGet();
    }

    @Override
    public void tickAlreadyIngestedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        alreadyIngestedFiles.incrementAndGet();
        alreadyIngestedFilesValue.setText(Long.toString(alreadyIngestedFiles.get()));
    }

    @Override
    public void tickDeletedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        // Deleted files are counted but not displayed.
        deletedFiles.incrementAndGet();
    }

    @Override
    public long getLastEventTime() {
        return lastEventTime.get();
    }

    @Override
    public boolean isAutoShutdownLocked() {
        return shutdownLocked.get();
    }

    @Override
    public void lockAutoShutdown() {
        // Locking and unlocking also refresh lastEventTime.
        lastEventTime.set(System.currentTimeMillis());
        shutdownLocked.set(true);
        log.debug("Shutdown is locked");
    }

    @Override
    public void unlockAutoShutdown() {
        lastEventTime.set(System.currentTimeMillis());
        shutdownLocked.set(false);
        log.debug("Shutdown is unlocked");
    }
}
