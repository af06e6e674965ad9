/*
 * Defines byte constants CODE_1 through CODE_30 and keeps a global mode state in static fields.
 * setState records the prior value before replacing it, and it starts a music track when the new
 * state is 4. saveState and restoreState share one snapshot slot, which restoreState copies back
 * without touching previousState.
 */
package game;

public final class ActionCodes
{
  public static final byte CODE_1 = 1;
  public static final byte CODE_2 = 2;
  public static final byte CODE_3 = 3;
  public static final byte CODE_4 = 4;
  public static final byte CODE_5 = 5;
  public static final byte CODE_6 = 6;
  public static final byte CODE_7 = 7;
  public static final byte CODE_8 = 8;
  public static final byte CODE_9 = 9;
  public static final byte CODE_10 = 10;
  public static final byte CODE_11 = 11;
  public static final byte CODE_12 = 12;
  public static final byte CODE_13 = 13;
  public static final byte CODE_14 = 14;
  public static final byte CODE_15 = 15;
  public static final byte CODE_16 = 16;
  public static final byte CODE_17 = 17;
   public static final byte CODE_18 = 18;
  public static final byte CODE_19 = 19;
  public static final byte CODE_20 = 20;
  public static final byte CODE_22 = 22;
  public static final byte CODE_23 = 23;
  public static final byte CODE_24 = 24;
  public static final byte CODE_25 = 25;
  public static final byte CODE_26 = 26;
  public static final byte CODE_27 = 27;
  public static final byte CODE_28 = 28;
  public static final byte CODE_29 = 29;
  public static final byte CODE_30 = 30;
  

  private static int currentState;
  private static int previousState;
  /**
   * Holds the last value passed to saveState, and it is 0 until saveState first runs.
   */
  private static int savedState;

  public static void setState(int newState) {
    previousState = currentState;
    // The value is narrowed to a byte first, so 200 is stored as -56 and states must stay within
    // -128..127.
    currentState = (byte)newState;
    if (currentState == 4) {
      MusicPlayer.getInstance().play(MusicPlayer.TRACK_MTGS);
    }
  }

  public static int getState() {
    return currentState;
  }

  public static int getPreviousState() { return previousState; }

  public static void saveState() { savedState = currentState; }

  public static void restoreState() { currentState = savedState; }
}
