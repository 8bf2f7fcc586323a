import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KART6 extends MIDlet
{
  
  /**
   * Set on construction so other classes can reach the running MIDlet through this field.
   */
  static KART6 instance = null;
  static GameCanvas gameCanvas = null;
  static Display display = null;
  
  
  public KART6(){ instance = this; }   //constructor
  
//MANDATORY METHOD:
//Context is created for Midlet
  public final void startApp(){ 
    
    //if no display screen
    if(display == null){ display = Display.getDisplay(this); }
    
    //if current screen not gamecanvas yet, 
    if(gameCanvas == null){
      
      //new instance of game canvas is created, 
      gameCanvas = new GameCanvas();
  
      //The already-set display variable is set to gamecanvas
      display.setCurrent(gameCanvas);
      
      //and a thread is launched (and automatically run at same time)
      new Thread(gameCanvas).start();
      //(new GameCanvas) is passed here because GameCanvas implements: Runnable.
    }
    else {
      
      //Else, this is from pause state, and gamecanvas already available
      // (setting it again would make MicroEmulator send hideNotify after showNotify: paused for good)
      if (display.getCurrent() != gameCanvas) display.setCurrent(gameCanvas);
      // Restores the state that pauseApp recorded into savedState and savedSubState, before play
      // resumes.
      GameCanvas.restoreState(GameCanvas.savedState, GameCanvas.savedSubState);
      GameCanvas.resumeGame();
    }
  }
  
//MANDATORY METHOD:
//When incoming call comes, pauseApp is automatically called.
  public final void pauseApp(){
    // Saved first so the next startApp can restore this state.
    GameCanvas.saveState();
    GameCanvas.pauseGame();
  }
  
//MANDATORY METHOD:
  public final void destroyApp(boolean b){
    // The canvas exists only after startApp has run once, so shutdown is skipped if the MIDlet
    // never started.
    if(gameCanvas != null) GameCanvas.shutdown();
    
    // Tells the application manager that the MIDlet has finished.
    notifyDestroyed();
  }
}
