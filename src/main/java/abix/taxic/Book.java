package abix.taxic;

// One row of the street suggestions: a street or place, its district, and whether a house number is needed (dom 1)
public class Book {
	public String name;
	public String address;
	public int dom;

	public Book(String name, String address, int dom) {
		this.name = name;
		this.address = address;
		this.dom = dom;
	}
}
