/**
 * Carries one text label with its string, font, height, slant, horizontal scale, rotation, anchor
 * point, alignment codes and an sattr value, all set once in the constructor and read back through
 * getters.
 */
public class ClientText extends ClientGraphics {

/**
 * Horizontal alignment codes for hali; the constructor does not check the range.
 */
public static final int HALI_LEFT=0;
public static final int HALI_CENTER=1;
public static final int HALI_RIGHT=2;

/**
 * Vertical alignment codes 0 to 4 for vali; nothing enforces that range either.
 */
public static final int VALI_TOP=0;
public static final int VALI_CAPS=1;
public static final int VALI_HALF=2;
public static final int VALI_BASE=3;
public static final int VALI_BOTTOM=4;

   private String txt;
   private double x;
   private double y;
   private double height;
   private double rot;
   private int hali; // 0, 1, 2
   private int vali; // 0, 1, 2, 3, 4
   private String font;
   private double slant;
   private double xscale;
   private int sattr;


   public ClientText(String txt, String font, double height, double slant, double xscale, int hali, int vali, double x, double y, double rot, int sattr){
      this.txt=txt;
      this.font=font;
      this.height=height;
      this.slant=slant;
      this.xscale=xscale;
      this.hali=hali;
      this.vali=vali;
      this.x=x;
      this.y=y;
      this.rot=rot;
      this.sattr=sattr;
   }


   /**
    * Prints to standard output, whereas the other client graphics classes here write through
    * Log.message.
    */
   public void display(){
       System.out.println("text "+txt+" at "+x+"/"+y);
   }

   public String getTxt(){ return txt; }
   public double getX(){ return x; }
   public double getY(){ return y; }

   public double getHeight(){ return height; }
   public double getRot(){ return rot; }
   public int    getHAli(){ return hali; } // 0, 1, 2
   public int    getVAli(){ return vali; } // 0, 1, 2, 3, 4
   public double getSlant(){ return slant; }
   public double getXScale(){ return xscale; }
   public String getFont(){ return font; }
   public int    getSAttr(){ return sattr; }
   
   
   public String toString(){
       return "TEXT";
   }




} // class
