package buba.electric.mobileelectrician.calculator;

import java.io.Serializable;

/**
 * Класс для записи одного вычисления
 */
class CalculatorEntry implements Serializable {
    /**
     * id is the table _id; the empty-history placeholder uses 0. All texts are kept as given, and
     * the date stays a formatted string.
     */
    private long id; // идентификатор
    private String expression; //само вычисление
    private String result; //результат вычисления
    private String date; //дата запроса

    /**
     * Конструктор класса
     * @param id идентификатор
     * @param expression само вычисление
     * @param result результат вычисления
     * @param date дата запроса
     */
    CalculatorEntry(long id, String expression, String result, String date) {
        this.id = id;
        this.expression = expression;
        this.result = result;
        this.date = date;
    }

    /**
     * Получение идентификатора
     * @return идентификатор
     */
    public long getId() {
        return id;
    }

    /**
     * Получение вычисления
     * @return само вычисление
     */
    String getExpression() {
        return expression;
    }

    /**
     * Получение результата выражения
     * @return результат вычисления
     */
    public String getResult() {
        return result;
    }

    /**
     * Получение даты проведения вычисления
     * @return дата запроса
     */
    public String getDate() {
        return date;
    }
}
