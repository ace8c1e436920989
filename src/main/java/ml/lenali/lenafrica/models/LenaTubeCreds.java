/*
 * Holds one private string field, android, with only a no-argument constructor.
 */
package ml.lenali.lenafrica.models;

public class LenaTubeCreds {
    private String android;

    public LenaTubeCreds() {
    }
}
