/**
 * An icon drawn at one point: the icon file name and its x/y position, all set through setters
 * after construction.
 */
public class ClientIcon extends ClientGraphics {

private String iconfile;
private double x;
private double y;


   public void setIconFile(String iconfile){ this.iconfile=iconfile; }
   public String getIconFile(){ return iconfile; }

   public void setX(double x){ this.x=x; }
   public double getX(){ return x; }

   public void setY(double y){ this.y=y; }
   public double getY(){ return y; }

} // class
