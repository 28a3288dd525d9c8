/*
 * Lists three store values; BackOffice.store holds one and defaults to GooglePlay.
 */
package play.war.backoffice;

public enum AndroidStore {
	NotSpecified, GooglePlay, AmazonAppStore
}
