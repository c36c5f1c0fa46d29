/*
 * Starts a host with one layer, rates, holding two class polygons and three rate points. It puts
 * the example price.sh and a script that writes no price into the user directory, then asks Vector
 * request 1 to price an order. order builds a product over the box 0,0 to 200,100 whose price
 * function names a script and the rate layer, so the result depends on which rate objects fall
 * inside that box.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUserDef;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Prices through the ICS stand-in and the example price script: class A 2.00 and class B 0.50
 * for each square unit, 10.00 for each rate point.
 */
public class PriceTest {

    static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = new TestHost();
        IndexFile rates = new IndexFile("Rate", 0, 0, 1000, 1, 1);
        rates.object(9, 1, 0, 1.0, "A", "").ring(0, 0, 100, 0, 100, 100, 0, 100).i(0).at(0, 0, 100, 100);
        rates.object(9, 2, 0, 1.0, "B", "").ring(100, 0, 300, 0, 300, 100, 100, 100).i(0).at(100, 0, 300, 100);
        rates.object(8, 3, 0, 1.0, "P", "").d(50).d(50).at(50, 50, 50, 50);
        rates.object(8, 4, 0, 1.0, "P", "").d(150).d(50).at(150, 50, 150, 50);
        rates.object(8, 5, 0, 1.0, "P", "").d(500).d(500).at(500, 500, 500, 500);
        host.index(rates, "rates", "Rate", "rates", false);
        File user = new File(host.path("user"));
        // Resolved against the working directory, which must therefore hold
        // examples/user/price.sh.
        Files.copy(new File("examples/user/price.sh").toPath(), new File(user, "price.sh").toPath());
        // This script strips carriage returns from its first argument, takes the path on the line
        // starting with output, and writes none there, which is not a price.
        Files.write(new File(user, "noprice.sh").toPath(), "echo none > \"$(tr -d '\\r' < \"$1\" | sed -n 's/^output //p')\"\n".getBytes());
        host.start();
    }

    static IServerOrder order(String priceFunction) {
        Vector models = new Vector();
        models.addElement(new IServerModel(new Vector(Arrays.asList("parcels"))));
        IServerProduct p = new IServerProduct("plan", priceFunction, new Hashtable(), 0, 0, 200, 100, models);
        return new IServerOrder(p, new IServerUserDef(null, null), "tester");
    }

    @Test
    public void priceIsComputedFromTheRatesInsideTheProduct() throws Exception {
        Vector r = host.call("Vector", 1, order("price.sh,rates"));
        Vector price = (Vector)r.elementAt(0);
        // Inside 0,0..200,100, A lies fully inside: 10000 x 2.00 = 20000. B is cut to 100..200 x
        // 0..100: 10000 x 0.50 = 5000. Points 3 and 4 count and point 5 at 500,500 does not: 2 x
        // 10.00 = 20. The total is 25020.
        assertEquals(25020.0, ((Double)price.elementAt(0)).doubleValue(), 0.001);
        assertEquals("SFr", price.elementAt(1));
        assertTrue(price.contains("A 10000 m2 x 2.00 = 20000.00"));
        assertTrue(price.contains("B 10000 m2 x 0.50 = 5000.00"));
        assertTrue(price.contains("P 2 points x 10.00 = 20.00"));
        // 20000 is the area of the product box, 200 x 100.
        assertEquals("20000", ((Hashtable)r.elementAt(1)).get("area"));
        // the temp dir holds the copied log and no directory, and nothing is left beside it
        assertEquals(Arrays.asList("price.log"), Arrays.asList(new File(host.path("tmp")).list()));
        // The five entries are system, user, data, tmp and geomap.properties.
        assertEquals(5, host.dir.list().length);
    }

    @Test
    public void productWithoutPriceFunctionOrScriptAnswersAnError() throws Exception {
        // Without a price function the answer is the price list alone; a named script that fails
        // still gives a pair of price list and empty Hashtable.
        assertEquals(Arrays.asList(0.0, "SFr", "error in price function"), host.call("Vector", 1, order(null)));
        Vector r = host.call("Vector", 1, order("missing.sh,rates"));
        assertEquals(Arrays.asList(0.0, "SFr", "error in price function"), r.elementAt(0));
        assertEquals(new Hashtable(), r.elementAt(1));
        r = host.call("Vector", 1, order("noprice.sh,rates"));
        assertEquals(Arrays.asList(0.0, "SFr", "error in price function"), r.elementAt(0));
    }
}
