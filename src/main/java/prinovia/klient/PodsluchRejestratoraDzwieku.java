/*
 * Single callback a recorder's listener gets once background noise is computed.
 */
package prinovia.klient;

public interface PodsluchRejestratoraDzwieku {	
	
	public void obliczonoSzumTla();
	
}
