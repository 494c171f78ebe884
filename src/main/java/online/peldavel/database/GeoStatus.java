/*
 * Pairs each status constant with an integer code from 0 to 13 and a Portuguese display label, and
 * converts codes back to constants.
 */
package online.peldavel.database;

public enum GeoStatus {
    NENHUM(0),
    DIRIGINDO(1),
    REFEICAO(2),
    DESCANSO(3),
    MANUTENCAO(4),
    ABASTECIMENTO(5),
    PESAGEM(6),
    CARGA_DESCARGA(7),
    FISCALIZACAO(8),
    ADUANA_BARREIRA_FISCAL(9),
    DISPONIVEL(10),
    PERNOITE(11),
    INICIO_DA_JORNADA(12),
    FIM_DA_JORNADA(13);

    private int value;

    private GeoStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Indexes values() by position, which works only because each constant's value equals its
     * declaration order. For example, 7 gives CARGA_DESCARGA, while any value below 0 or above 13
     * throws ArrayIndexOutOfBoundsException.
     */
    public static GeoStatus fromValue(int value) {
        return GeoStatus.values()[value];
    }

    /**
     * The label is chosen by the numeric value, so FISCALIZACAO (8) shows as "Blitz". The default
     * branch, also "Nenhum", is reached by no declared constant.
     */
    public String getDescricao() {
        switch (value) {
            case 0:
                return "Nenhum";
            case 1:
                return "Dirigindo";
            case 2:
                return "Refeição";
            case 3:
                return "Descanso";
            case 4:
                return "Manutenção";
            case 5:
                return "Abastecimento";
            case 6:
                return "Pesagem";
            case 7:
                return "Carga/Descarga";
            case 8:
                return "Blitz";
            case 9:
                return "Aduana/Barreira Fiscal";
            case 10:
                return "Disponível";
            case 11:
                return "Pernoite";
            case 12:
                return "Inincio da Jornada";
            case 13:
                return "Fim da Jornada";
            default:
                return "Nenhum";
        }
    }
}
