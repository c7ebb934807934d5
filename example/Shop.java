/*
 * Holds the shop values that the component parser sets, and prints them on one line.
 */
import java.util.Map;

/**
 * The example's own bean: its setters are called by the parser.
 */
public class Shop
{
	private String name;

	private int staff;

	private Map prices;

	private Shop supplier;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setStaff(int staff)
	{
		this.staff = staff;
	}

	public void setPrices(Map prices)
	{
		this.prices = prices;
	}

	public void setSupplier(Shop supplier)
	{
		this.supplier = supplier;
	}

	public String toString()
	{
		// Only the supplier's name is printed, not its toString, so a chain of suppliers prints
		// one level deep.
		return name + " (staff " + staff + ", prices " + prices
				+ (supplier == null ? "" : ", supplied by " + supplier.name)
				+ ")";
	}
}
