/*
 * Shared state of every graphic object. The fields are filled one by one through setters after the
 * object is built, and subclasses add only their geometry.
 */
import java.awt.Color;

/**
 * Base of the graphic objects read from an index: id, colour, alpha, class, URL, layer and model.
 */
public class ClientGraphics {

/**
 * Protected, so subclasses may set id directly as well as through setId.
 */
protected int id;
private int color;
private float alpha;
/**
 * Class and URL start empty, while layer and model stay null until set.
 */
private String oclass = "";
private String url = "";
private String layer;
private String model;


   public int getId(){ return id; }
   public void setId(int id){ this.id=id; }

   /**
    * rgb as Color.getRGB() gives it; the alpha is kept apart.
    */
   public void setColor(int rgb){ color=rgb; }
   /**
    * Each call builds a new opaque Color from the low 24 bits, so any alpha bits are ignored here;
    * alpha is read separately with getAlpha.
    */
   public Color getColor(){ return new Color(color); }

   public float getAlpha(){ return alpha; }
   public void setAlpha(float alpha){ this.alpha=alpha; }

   public String getOClass(){ return oclass; }
   public void setOClass(String oclass){ this.oclass=oclass; }

   public String getURL(){ return url; }
   public void setURL(String url){ this.url=url; }

   public String getLayer(){ return layer; }
   public void setLayer(String layer){ this.layer=layer; }

   public String getModel(){ return model; }
   public void setModel(String model){ this.model=model; }

} // class
