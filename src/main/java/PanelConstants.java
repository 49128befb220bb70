/**
 * Holds fixed button size and position numbers, set at class initialization; the margin is one
 * eighth of GameCanvas.FIXED_ONE.
 */
abstract class PanelConstants {
   static int buttonWidth = initButtonWidth();
   static int buttonHeight = initButtonHeight();
   static int buttonMargin = GameCanvas.FIXED_ONE >> 3;
   static int buttonTop = initButtonTop();

   static int initButtonWidth() {
      return 200;
   }

   static int initButtonHeight() {
      return 230;
   }

   static int initButtonTop() {
      return 200;
   }
}
