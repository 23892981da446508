/**
 * Actor drawn either as a tile frame or as a text label, stepping through a packed sample table.
 */
public class ToneChannel extends Actor {

    // Ticks each step lasts in mode 0.
    public byte periodInit;

    // Current timer value.
    public byte timer;

    public byte outputLevel;

    public byte phase;

    // Set through flag 3.
    public boolean stopped;

    public byte panStep;

    // Mode 0: one sample per step, each step lasting periodInit ticks
    // Mode 1: samples are read in pairs of value and duration
    // Mode 2: the name is drawn as text
    public byte mode;

    // This tracks the step index of the read samples.
    public byte stepIndex;

    // Last step index before wrapping back to the first.
    public byte stepCount2;

    // Sample read for the current step; drawn as a tile frame.
    public byte currentSample;

    // Flags.
    public boolean clocked;

    public boolean sweepEnabled;

    public boolean visible;

    public boolean sweepNegate;

    public int waveOffset;

    public int tickCount;
    
    // Anchor flags used when drawing.
    public byte outputFlags;

    public void reset() {
        tag = 0;
        outputLevel = 0;
        stepCount2 = 0;
        timer = 0;
        stepIndex = 0;
        phase = 0;
        currentSample = 0;
        mode = 0;
        periodInit = 0;
        waveOffset = 0;
        depth = 0;
        frameIndex = 0;
        posY = 0;
        posX = 0;
        name = null;
        sweepEnabled = false;
        stopped = false;
        sweepNegate = false;
        visible = true;
        active = true;
        clocked = true;
        outputFlags = (byte) (Sprite.ALIGN_HCENTER | Sprite.ALIGN_BOTTOM);
        kind = 0;
    }

    public void draw() {
        if (!visible) return;
        
        // Drops 7 fractional bits, then scales by 96/128: posX 1280 gives 10, then 7.
        int px = (posX >> 7) * 96 >> 7;
        int py = (posY >> 7) * 96 >> 7;
        
        if (mode == 2) {
            if (name != null) {
                // Draw the channel's name
                TextRenderer.setText(name);
                TextRenderer.layoutAndDraw(px - spawnCounter, py - frameTick, 0, outputFlags);
            }
        } else {
            sprite.paintFrame(currentSample, px - spawnCounter, py - frameTick, sweepNegate, outputFlags);
        }
    }

    public int getLevel() {
        return sprite.getFrameWidth(currentSample);
    }

    public int getOutput() {
        return sprite.getFrameHeight(currentSample);
    }

    public void setFlag(int index, boolean on) {
        switch (index) {
        case 0:
            active = on;
            break;

        case 1:
            clocked = on;
            break;

        case 2:
            sweepEnabled = on;
            break;

        case 3:
            stopped = on;
            break;

        case 4:
            visible = on;
            break;
            
        default:
            break;
        }
    }

    /**
     * Get the sample's value at a certain index.
     * Samples are packed two per short: even indices take the low byte, odd ones the high byte.
     */
    public byte readSample(int sampleIndex) {
        short packed = ScriptRunner.code[waveOffset + sampleIndex / 2];
        // Even indices keep only the low byte through the byte cast and odd indices shift the high
        // byte down, so indices 0 and 1 share a short. Both results are sign-extended.
        return (byte) ((sampleIndex & 0x1) == 0 ? (int) packed : (packed >> 8));
    }

    /**
     * This performs all the necessary timing operations and advances all the channel's parameters.
     */
    public void clock() {
        // Update the channel's clock.
        if (clocked) {
            if (timer == 0) {
                // Wraps to 1, not 0, so sample 0 is read only if a table starts at step 0.
                if (stepIndex == stepCount2) {
                    stepIndex = 1;
                } else {
                    stepIndex++;
                }

                switch (mode) {
                case 0:
                    timer = periodInit;
                    currentSample = readSample(stepIndex);
                    break;

                case 1:
                    // Mode 1 pairs sit at 2k-1 and 2k: step 2 reads its value at 3 and its
                    // duration at 4.
                    currentSample = readSample((stepIndex * 2) - 1);
                    timer = readSample((stepIndex * 2) - 0);
                    break;

                default:
                    break;
                }
            }

            // Decrementing right after a reload makes a period of N last N calls. A period of 0
            // wraps the byte and lasts 256 calls.
            timer--;
        }

        if (sweepEnabled) {
            // Velocities change before positions, so acceleration affects this tick's movement.
            attrs[0] += attrs[2];
            attrs[1] += attrs[3];

            // sweepNegate mirrors horizontal motion and also flips the drawn frame.
            posX += sweepNegate ? -attrs[0] : attrs[0];
            posY += attrs[1];
        }
    }
}
