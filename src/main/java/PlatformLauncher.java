import javax.microedition.io.ConnectionNotFoundException;

final class PlatformLauncher implements Runnable {

    /**
     * owner is not stored.
     */
    PlatformLauncher(GameCanvas owner) {
        
    }
    /**
     * Asks the platform to open the fixed address, then sleeps a second; failures are only
     * printed.
     */
    public final void run() {

        try
        {            
            Main.instance.platformRequest("http://gamepie.g188.net/gamecms/go/jpgd");
         }
         catch (ConnectionNotFoundException e) 
         {  
            e.printStackTrace();  
         } 

        try{
            Thread.sleep( 1000 );

        }catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
