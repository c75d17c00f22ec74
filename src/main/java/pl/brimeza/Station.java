/*
 * Holds one station's data: the stream host and port used by getUrl and the metadata request, the
 * page and base URL used to find its icon, a drawable for the notification's large icon, a theme,
 * and other strings.
 */
package pl.brimeza;

class Station {

	int i, theme;
	String name, address, stats, ramowka, pozdrowienia, czat, lista, nagrywaj, imgurl, imgbaseurl;
	int port, imgres;

	Station(int i, String name, String address, int port, String stats, String ramowka, String pozdrowienia, String czat, String lista, String nagrywaj, int imgres, int theme, String imgurl, String imgbaseurl) {
		this.i = i;
		this.name = name;
		this.address = address;
		this.port = port;
		this.stats = stats;
		this.ramowka = ramowka;
		this.pozdrowienia = pozdrowienia;
		this.czat = czat;
		this.lista = lista;
		this.nagrywaj = nagrywaj;
		this.imgres = imgres;
		this.theme = theme;
		this.imgurl = imgurl;
		this.imgbaseurl = imgbaseurl;
	}
}
