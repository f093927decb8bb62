/*
 * Plain data for one issue. Every text field starts as an empty string, never null, so callers
 * such as the catalog adapter can test length() without a null check. Besides the feed fields it
 * carries device state (pathOnDevice, downloaded) and store state (price, purchased); the adapter
 * reads these to choose each cell's button. descarga_completada decides whether a cell keeps its
 * progress widgets.
 */
package com.pelriro;

import java.util.ArrayList;

/**
 * One issue of the catalog, as read from the issues feed, with its download and store state.
 */
public class Magazine {

    private String ide = "";
    private String title = "";
    private String url = "";
    private String imageUrl = "";
    /**
     * The getter and the setter share the list itself, so a change made through either one is seen
     * here.
     */
    private ArrayList<String> categorie = new ArrayList<String>();
    private String numberDescription = "";
    /**
     * Empty means free: the adapter then offers a download without a purchase.
     */
    private String productIdentifier = "";
    private String editionDate = "";
    private boolean extendedInfo;
    private String downloadPortada = "";
    private String fichaPais = "";
    private String tag = "";
    private String node = "";
    private String state = "";
    /**
     * Also names the cover: the extension is replaced by jpg under files/portadas.
     */
    private String namePDF = "";
    private String password = "";
    /**
     * The path the read button opens.
     */
    private String pathOnDevice = "";
    /**
     * Stays empty until a store price is set, and then the buy button shows the generic label.
     */
    private String price = "";
    /**
     * The adapter checks this first, so a downloaded issue shows read whether or not it is
     * purchased.
     */
    private boolean downloaded;
    /**
     * Set after a successful purchase. When productIdentifier is not empty, this flag is what
     * turns the buy button into a download.
     */
    private boolean purchased;
    // 0 idle, 1 downloading, 2 finished or cancelled.
    private int descarga_completada;

    public String getIde() { return ide; }
    public void setIde(String ide) { this.ide = ide; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public ArrayList<String> getCategorie() { return categorie; }
    public void setCategorie(ArrayList<String> categorie) { this.categorie = categorie; }

    public String getNumberDescription() { return numberDescription; }
    public void setNumberDescription(String numberDescription) { this.numberDescription = numberDescription; }

    public String getProductIdentifier() { return productIdentifier; }
    public void setProductIdentifier(String productIdentifier) { this.productIdentifier = productIdentifier; }

    public String getEditionDate() { return editionDate; }
    public void setEditionDate(String editionDate) { this.editionDate = editionDate; }

    public void setExtendedInfo(boolean extendedInfo) { this.extendedInfo = extendedInfo; }

    public void setDownloadPortada(String downloadPortada) { this.downloadPortada = downloadPortada; }

    public void setFichaPais(String fichaPais) { this.fichaPais = fichaPais; }

    public void setTag(String tag) { this.tag = tag; }

    public void setNode(String node) { this.node = node; }

    public void setState(String state) { this.state = state; }

    public String getNamePDF() { return namePDF; }
    public void setNamePDF(String namePDF) { this.namePDF = namePDF; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getPathOnDevice() { return pathOnDevice; }
    public void setPathOnDevice(String pathOnDevice) { this.pathOnDevice = pathOnDevice; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public boolean isPurchased() { return purchased; }
    public void setPurchased(boolean purchased) { this.purchased = purchased; }

    /**
     * The adapter treats only the value 1 specially; 0 and 2 both rebind the cell normally.
     */
    public int getDescarga_completada() { return descarga_completada; }
    public void setDescarga_completada(int descarga_completada) { this.descarga_completada = descarga_completada; }
}
