/**
 * Actor drawn either as a sprite frame or as a text label, stepping through a packed animation table.
 */
public class ToneChannel extends Actor {

    // Frames each step lasts in mode 0.
    public byte frameTicks;

    // Frames left in the current step.
    public byte frameTimer;

    public byte waitFrames;

    public byte phase;

    // Set through flag 3.
    public boolean stopped;

    public byte animFrames;

    // Mode 0: one frame per step, each step lasting frameTicks frames
    // Mode 1: steps are read in pairs of frame and duration
    // Mode 2: the name is drawn as text
    public byte mode;

    // The step of the animation table now shown.
    public byte animStep;

    // Last step index before wrapping back to the first.
    public byte animSteps;

    // Frame read for the current step; drawn from the sprite.
    public byte currentFrame;

    // Flags.
    public boolean animating;

    public boolean moving;

    public boolean visible;

    public boolean flipped;

    public int animTable;

    public int keys;
    
    // Anchor flags used when drawing.
    public byte anchor;

    public void reset() {
        tag = 0;
        waitFrames = 0;
        animSteps = 0;
        frameTimer = 0;
        animStep = 0;
        phase = 0;
        currentFrame = 0;
        mode = 0;
        frameTicks = 0;
        animTable = 0;
        tileY = 0;
        tileX = 0;
        posY = 0;
        posX = 0;
        name = null;
        moving = false;
        stopped = false;
        flipped = false;
        visible = true;
        active = true;
        animating = true;
        anchor = (byte) (Sprite.ALIGN_HCENTER | Sprite.ALIGN_BOTTOM);
        kind = 0;
    }

    public void draw() {
        if (!visible) return;
        
        // Drops 7 fractional bits, then scales by 96/128: posX 1280 gives 10, then 7.
        int px = (posX >> 7) * 96 >> 7;
        int py = (posY >> 7) * 96 >> 7;
        
        if (mode == 2) {
            if (name != null) {
                // Draw the actor's name
                TextRenderer.setText(name);
                TextRenderer.layoutAndDraw(px - viewX, py - viewY, 0, anchor);
            }
        } else {
            sprite.paintFrame(currentFrame, px - viewX, py - viewY, flipped, anchor);
        }
    }

    public int getWidth() {
        return sprite.getFrameWidth(currentFrame);
    }

    public int getHeight() {
        return sprite.getFrameHeight(currentFrame);
    }

    public void setFlag(int index, boolean on) {
        switch (index) {
        case 0:
            active = on;
            break;

        case 1:
            animating = on;
            break;

        case 2:
            moving = on;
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
     * Get the animation table's byte at a certain index.
     * Bytes are packed two per short: even indices take the low byte, odd ones the high byte.
     */
    public byte readAnimByte(int index) {
        short packed = ScriptRunner.code[animTable + index / 2];
        // Even indices keep only the low byte through the byte cast and odd indices shift the high
        // byte down, so indices 0 and 1 share a short. Both results are sign-extended.
        return (byte) ((index & 0x1) == 0 ? packed : (packed >> 8));
    }

    /**
     * Advances the animation by one frame and moves the actor by its speed.
     */
    public void update() {
        // Step the animation.
        if (animating) {
            if (frameTimer == 0) {
                // Wraps to 1, not 0, so byte 0 is read only if a table starts at step 0.
                if (animStep == animSteps) {
                    animStep = 1;
                } else {
                    animStep++;
                }

                switch (mode) {
                case 0:
                    frameTimer = frameTicks;
                    currentFrame = readAnimByte(animStep);
                    break;

                case 1:
                    // Mode 1 pairs sit at 2k-1 and 2k: step 2 reads its value at 3 and its
                    // duration at 4.
                    currentFrame = readAnimByte((animStep * 2) - 1);
                    frameTimer = readAnimByte((animStep * 2) - 0);
                    break;

                default:
                    break;
                }
            }

            // Decrementing right after a reload makes a period of N last N calls. A period of 0
            // wraps the byte and lasts 256 calls.
            frameTimer--;
        }

        if (moving) {
            // Velocities change before positions, so acceleration affects this tick's movement.
            attrs[0] += attrs[2];
            attrs[1] += attrs[3];

            // flipped mirrors horizontal motion and also flips the drawn frame.
            posX += flipped ? -attrs[0] : attrs[0];
            posY += attrs[1];
        }
    }
}
