/*
 * Serves as the MIDlet entry point. The first startApp builds and starts a GameCanvas, and later
 * starts call showView, which creates a GameScreen once and makes it current. The static midlet,
 * set by registerInstance or init, gives SoundPlayer access to resources and gives destroyApp the
 * display to clear. pauseApp passes hideNotify on to the view when one exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TMIDlet extends MIDlet
{

    private GameScreen view;
    //for instant access
    public static TMIDlet midlet;
	public static int startCount = 0;

    public TMIDlet()
    {
    }

    protected void destroyApp(boolean flag)
    {
        Display.getDisplay(midlet).setCurrent(null);
        notifyDestroyed();
        view = null;
    }

    protected void pauseApp()
    {
        // the view is only made once the splash hands on to the game
        if (view != null)
            view.hideNotify();
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
		 // startCount is static, so only the first startApp in the process takes this branch.
		 if( startCount == 0)
			{
				//first start: create the game canvas and start it.
					GameCanvas gc = new GameCanvas (this, 0, 0, 0, 0, 0, 0, 0);
					gc.start();
					startCount++;
			}
		else{
        showView();	
		}
    }

    public void registerInstance()
    {
        midlet = this;
    }

    public void showView()
        throws MIDletStateChangeException
    {
        if(view == null)
        {
            view = new GameScreen();
            Display.getDisplay(this).setCurrent(view);
        }
        
    }

    public void init()
    {
        registerInstance();
    }

    public void resume()
        throws MIDletStateChangeException
    {
        showView();
    }
}
