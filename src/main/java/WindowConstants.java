/**
 * Holds window and menu layout numbers computed once at class initialization. Several go through
 * ImageUtil.scaleValue or read other classes' static fields, so they take those values as they
 * stand then.
 */
abstract class WindowConstants {
   /**
    * Fixed when the class initializes, from the canvas width then.
    */
   static int dialogX = ImageUtil.canvasWidth / 2 - 53;
   static int menuTop = initMenuTop();
   static int menuOffset = -GameCanvas.ANGLE_270;
   static int menuLeft = initMenuLeft();
   static int menuWidth = initMenuWidth();
   static int menuHeight = initMenuHeight();
   static int maxWidth = ImageUtil.scaleValue(600);
   static int panelWidth = initPanelWidth();
   static int panelHeight = initPanelHeight();
   /**
    * With the initial panel sizes this is 120 - (200 >> 1) = 20.
    */
   static int panelX = panelWidth - (panelHeight >> 1);
   static int minSize = ImageUtil.scaleValue(200);
   static int maxSize = ImageUtil.scaleValue(4000);
   
   static int initMenuTop() {
       return 120;
   }
   
   static int initMenuLeft() {
       return 90;
   }
   
   static int initMenuWidth() {
       return 120;
   }
   
   static int initMenuHeight() {
       return 160;
   }
   
   static int initPanelWidth() {
       return 120;
   }
   
   static int initPanelHeight() {
       return 200;
   }
}
