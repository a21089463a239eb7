package net.fenlenex.cms.view.beans;

/**
 * Это Bean-класс обертка для кластера раздела сайта, которая содержит
 * информацию о реализации данного раздела сайта на определенном языке.
 */
public class SectionLanguageRealizationBean {
	private String language;
	private String realization;

	/**
	 * Being private, this constructor forces callers to supply both values. There are no setters
	 * afterwards.
	 */
	private SectionLanguageRealizationBean() {
	}

	public SectionLanguageRealizationBean(String language, String realization) {
		this.language=language;
		this.realization=realization;
	}

	/**
	 * get language
	 *
	 * @return language
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * get realization
	 *
	 * @return realization
	 */
	public String getRealization() {
		return this.realization;
	}
}
